/*
 * Runs the administrative screens for a survey's e-mail invitations as a Struts dispatch action,
 * where each public method is one action chosen from the request. Every request first passes
 * execute(), which stops on a survey lock, on missing survey access or on an empty main mail
 * server setting before the superclass dispatches. Screen methods run a feature check and load the
 * invitation by the form's id. They then call populateFormForMode to fill the data fields and
 * populateSuperForm to set menus, crumbs and titles, in that order, because the second reads the
 * resource name the first sets. Changing methods validate, apply form values to an Invitation
 * through InvitationManager and redirect to the list or detail screen with a confirmation.
 */
package com.bridalix.survey.view.admin.invitation;

import com.bridalix.survey.business.AccessControl;
import com.bridalix.survey.business.LockManager;
import com.bridalix.survey.business.ResourceNameManager;
import com.bridalix.survey.business.SurveyManager2;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.business.invitation.Invitation;
import com.bridalix.survey.business.invitation.InvitationManager;
import com.bridalix.survey.business.invitation.InvitationTextStatus;
import com.bridalix.survey.business.invitation.InvitationUtil;
import com.bridalix.survey.plugin.interfaces.menu.IPageActionInvitation;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.TimeUtil;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.admin.ActionUtil;
import com.bridalix.survey.view.admin.AdminActionForm;
import com.bridalix.survey.view.admin.CalendarDateConverter;
import com.bridalix.survey.view.admin.Crumbs;
import com.bridalix.survey.view.admin.AdminViewDispatchAction;
import com.bridalix.survey.view.admin.TableListGenerator;
import com.bridalix.survey.view.util.MenuList;
import com.bridalix.survey.view.util.MenuListItem;
import com.bridalix.survey.view.util.HtmlEntities;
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
 * Action class that handles the invitation screens of a survey: listing, adding, editing,
 * copying, renaming, activating, deactivating and deleting invitations, and sending reminders.
 */
public class InvitationAction extends AdminViewDispatchAction {
    // --- Fields ---
    // Command type constants
    /**
     * Next-screen value telling that the detail screen should be returned after the task
     * has been performed.
     */
    private static final String DETAIL_NEXT_SCREEN = "detail";

    // View constants
    private static final String INVITATION_BASIC_MENU = "invitationBasic";
    /**
     * setActionMenu takes these menu names. INVITATION_BASIC_MENU serves the list, add and copy
     * screens. This one serves the rename, edit, export-invitees, detail and send-reminders
     * screens, as the switch in the six-argument populateSuperForm shows.
     */
    private static final String INVITATION_MENU = "invitation";
    /**
     * Screen names handed to prepareForward by the view methods. Each names the page a view method
     * renders after filling the form. Only the list and detail names are public.
     */
    public static  final String INVITATION_LIST_SCREEN = "listInvitations";
    private static final String ADD_INVITATION_SCREEN = "addInvitation";
    public static  final String INVITATION_DETAIL_SCREEN = "invitationDetail";
    private static final String RENAME_INVITATION_SCREEN = "renameInvitation";
    private static final String COPY_INVITATION_SCREEN = "copyInvitation";
    private static final String EDIT_INVITATION_SCREEN = "editInvitation";
    private static final String SEND_REMINDERS_SCREEN = "sendReminders";
    
    // Screen modes used when building page info data.
    private static final int LIST_MODE = 1;
    /**
     * Modes pick the branch in populateFormForMode, in both populateSuperForm overloads and in
     * validateForm. EXPORT_INVITEES_MODE has a case only in the six-argument populateSuperForm.
     * SEND_REMINDERS_MODE only sets the resource name in populateFormForMode.
     */
    private static final int ADD_MODE = 2;
    private static final int DETAIL_MODE = 3;
    private static final int RENAME_MODE = 4;
    private static final int COPY_MODE = 5;
    private static final int EDIT_MODE = 6;
    private static final int EXPORT_INVITEES_MODE = 7;
    private static final int SEND_REMINDERS_MODE = 8;
    
    // User input key constants used in showing error messages and items.
    private static final String INVITATION_NAME_FIELD = "invitationName";
    /**
     * Property names passed to addFieldError and addFieldErrorKeyParam, so each validation message
     * is keyed to the input it concerns rather than shown as a general error.
     */
    private static final String FROM_NAME_FIELD = "fromName";
    private static final String FROM_EMAIL_FIELD = "fromEmail";
    private static final String INVITATION_DATE_FIELD = "invitationDate";
    private static final String REMINDER1_DATE_FIELD = "reminder1Date";
    private static final String REMINDER2_DATE_FIELD = "reminder2Date";
    private static final String REMINDER3_DATE_FIELD = "reminder3Date";
    private static final String REMINDER4_DATE_FIELD = "reminder4Date";
    private static final String REMINDER5_DATE_FIELD = "reminder5Date";
    private static final String INVITATION_SUBJECT_FIELD = "invitationSubject";
    private static final String INVITATION_MESSAGE_FIELD = "invitationMessage";
    private static final String REMINDER_SUBJECT_FIELD = "reminderSubject";
    private static final String REMINDER_MESSAGE_FIELD = "reminderMessage";
    private static final String LAST_REMINDER_SUBJECT_FIELD = "lastReminderSubject";
    private static final String LAST_REMINDER_MESSAGE_FIELD = "lastReminderMessage";
    
    private static final String FROM_EMAIL_KEY = "fromEmail";
    
    private static final String FROM_NAME_KEY = "fromName";

    /**
     * Logger used in this class to write debug, information or error messages.
     */
    protected static Logger log = Logger.getLogger("com.bridalix.survey.view.admin.invitation.InvitationAction");
    
    // --- Methods ---
    
    /**
     * Main entry point for the invitation actions.
     * 
     * @param mapping Struts mapping for this action
     * @param form Struts form to be used with this action
     * @param request HTTP request
     * @param response HTTP response
     */
    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, 
        HttpServletResponse response) {
        // The survey and invitation ids come from the form bound to the request. The survey is
        // loaded before any access check because the lock test below needs it.
        InvitationForm invitationForm = (InvitationForm) form;
        long invitationId = invitationForm.getInvitationId();
        long surveyId = invitationForm.getSurveyId();
        User2 user = ActionUtil.getUser(request);
        SurveyProxy survey = SurveyManager2.getSurvey(user, surveyId);
        
        // Check if the survey is locked for the logged user
        if (ActionUtil.isLockedForUser(user, survey)) {
            // A survey locked for this user ends the request here, before the access and mail
            // server checks, so no dispatched method runs at all.
            return prepareSurveyLockedPage(mapping, request, response, invitationForm);
        }
        
        // Check invitation access
        boolean accessAllowed = true;
        // A survey id of zero or below skips the access check and leaves access allowed. For a
        // positive id the check goes through SurveyManager2.hasSurveyAccess with the level
        // argument 5.
        if (surveyId > 0) {
            accessAllowed = SurveyManager2.hasSurveyAccess(user, surveyId, 5);
        }
        if (!accessAllowed) {
            if (log.isInfoEnabled()) {
                log.info(getLogStartText(user) + "cannot access invitation (id " + invitationId + ", survey "
                    + invitationForm.getSurveyId() + "): permission denied.");
            }
            return prepareNoAccessPage(mapping, request, response, invitationForm);
        }
        
        // Notify configuration needed, if main mail server is not set properly
        String serverName = SystemGlobals.getMainMailServer();
        // A null or empty main mail server setting blocks every invitation action, whatever method
        // was requested, and redirects to the survey admin screen of the same survey. Only when
        // all three checks pass does control reach super.execute, which dispatches to the method
        // the request names.
        if (Utilities.isNullOrEmpty(serverName)) {
            String url = Util.createUrl(mapping, "surveyAdmin_do", new String[][] {
               { "action", "viewSurveyAdmin" },
               { "surveyId", surveyId + "" }
            });
            // The message key travels with the redirect, so the user sees why the invitation
            // screens were not opened.
            return prepareNonRemovableMessageRedirect(mapping, request, url, "invitations.error.mailServerRequired");
        }
        
        // Run the execute() method of the super class
        return super.execute(mapping, form, request, response);
    }
    
    /**
     * Delegates execution to <code>viewListInvitations()</code>.
     * 
     * @param mapping Struts mapping for this action
     * @param form Struts form to be used with this action
     * @param request HTTP request
     * @param response HTTP response
     */
    public ActionForward unspecified(ActionMapping mapping, ActionForm form, HttpServletRequest request, 
        HttpServletResponse response) {
        // A request without an action name shows the list, which makes the list the default
        // landing page of this action.
        return viewListInvitations(mapping, form, request, response);
    }
    
    /**
     * Shows the invitation list of the survey.
     * 
     * @param mapping Struts mapping for this action
     * @param form Struts form to be used with this action
     * @param request HTTP request
     * @param response HTTP response
     */
    public ActionForward viewListInvitations(ActionMapping mapping, ActionForm form, 
        HttpServletRequest request, HttpServletResponse response) {
        User2 user = ActionUtil.getUser(request);
        InvitationForm invitationForm = (InvitationForm) form;
        
        // Log and security
        if (log.isInfoEnabled()) {
            log.info(getLogStartText(user) + "is accessing invitation list for survey "
                + invitationForm.getSurveyId());
        }
        // Feature codes checked across this action are 30 for the list, 28 for adding, 27 for the
        // edit, rename, detail, send-reminders screens and for activation, 63 for copying, 26 for
        // deleting, 29 for sending reminders and 0 for unlock. A failed check returns
        // prepareNoAccessPage without touching the form.
        if (!AccessControl.hasPluginFeatureAccess(user, 30)) {
            log.info(getLogStartText(user) + "does not have view invitation list access");
            return prepareNoAccessPage(mapping, request, response, invitationForm);
        }
        
        // Populate ActionForm
        populateFormForMode(request, invitationForm, user, null, LIST_MODE);
        // Runs after populateFormForMode so the form already holds its data. List mode uses the
        // five-argument overload because no invitation is loaded.
        populateSuperForm(mapping, (AdminActionForm) form, request, response, LIST_MODE);
        
        // Return
        return prepareForward(mapping, request, INVITATION_LIST_SCREEN);
    }
    
    /**
     * Shows the add-invitation screen. The posted form is handled by <code>addInvitation()</code>.
     * 
     * @param mapping Struts mapping for this action
     * @param form
     * @param request HTTP request
     * @param response HTTP response
     */
    public ActionForward viewAddInvitation(ActionMapping mapping, ActionForm form, HttpServletRequest request, 
        HttpServletResponse response) {
        User2 user = ActionUtil.getUser(request);
        InvitationForm invitationForm = (InvitationForm) form;
        
        // Security
        if (!AccessControl.hasPluginFeatureAccess(user, 28)) {
            // Here the feature check comes before the info log, so only permitted users are logged
            // as viewing the add screen.
            log.info(getLogStartText(user) + "does not have create invitation access");
            return prepareNoAccessPage(mapping, request, response, invitationForm);
        }
        
        // Log
        if (log.isInfoEnabled()) {
            log.info(getLogStartText(user) + "is viewing add invitation screen for survey "
                + invitationForm.getSurveyId());
        }

        // Populate data form
        populateFormForMode(request, invitationForm, user, null, ADD_MODE);
        // With no invitation, populateFormForMode fills defaults through populateNewForm. The
        // five-argument populateSuperForm then sets the basic menu and the add title.
        populateSuperForm(mapping, (AdminActionForm) form, request, response, ADD_MODE);
        return prepareForward(mapping, request, ADD_INVITATION_SCREEN);
    }
    
    /**
     * Shows the screen to edit the current invitation settings. Editing is not allowed
     * while the invitation is running.
     * 
     * @param mapping Struts mapping for this action
     * @param form
     * @param request HTTP request
     * @param response HTTP response
     */
    public ActionForward viewEditInvitation(ActionMapping mapping, ActionForm form, HttpServletRequest request, 
        HttpServletResponse response) {
        User2 user = ActionUtil.getUser(request);
        InvitationForm invitationForm = (InvitationForm) form;
        
        // Check edit access
        if (!AccessControl.hasPluginFeatureAccess(user, 27)) {
            if (log.isInfoEnabled()) {
                log.info(getLogStartText(user) + "does not have edit invitation access");
            }
            return prepareNoAccessPage(mapping, request, response, invitationForm);
        }

        // Load entities
        SurveyProxy survey = SurveyManager2.getSurvey(user, invitationForm.getSurveyId());
        InvitationManager invitationManager = InvitationManager.getInstance();
        // loadInvitation reads the id from the form. The log statement below calls a method on the
        // result, so the id must name an existing invitation.
        Invitation invitation = loadInvitation(user, invitationForm);
        
        // Log
        if (log.isInfoEnabled()) {
            log.info(getLogStartText(user) + "is viewing edit invitation screen"
                + " (name '" + invitation.getInvitationName() + "'" 
                + ", id " + invitationForm.getInvitationId() 
                + ", survey " + invitationForm.getSurveyId() + ")");
        }
        
        // If invitation is in 'RUNNING' state, edit action is not allowed
        String status = invitationManager.getInvitationTaskStatus(user, survey, invitation);
        // A RUNNING task blocks editing. The detail screen is rendered within this same request
        // through a direct call to viewInvitationDetail, which runs its own feature check again.
        if ("RUNNING".equals(status)) {
            ActionMessages messages = new ActionMessages();
            addMessage(messages, "userWarnings", "invitation.running.canNotEdit", null);
            return viewInvitationDetail(mapping, form, request, response);
        }

        // Populate data form
        populateFormForMode(request, invitationForm, user, invitation, EDIT_MODE);
        // Edit mode copies stored values into the form, sets the calendar fields, decides which
        // dates may still change and fills empty reminder texts with defaults.
        populateSuperForm(mapping, (AdminActionForm) form, request, response, EDIT_MODE, invitation);
        return prepareForward(mapping, request, EDIT_INVITATION_SCREEN);
    }
    
    /**
     * Shows the rename screen where user can input a new invitation name.
     * 
     * @param mapping Struts mapping for this action
     * @param form
     * @param request HTTP request
     * @param response HTTP response
     */
    public ActionForward viewRenameInvitation(ActionMapping mapping, ActionForm form, HttpServletRequest request, 
        HttpServletResponse response) {
        User2 user = ActionUtil.getUser(request);
        InvitationForm invitationForm = (InvitationForm) form;
        
        // Security
        if (!AccessControl.hasPluginFeatureAccess(user, 27)) {
            if (log.isInfoEnabled()) {
                log.info(getLogStartText(user) + "does not have edit invitation access");
            }
            return prepareNoAccessPage(mapping, request, response, invitationForm);
        }

        // Load invitation
        Invitation invitation = loadInvitation(user, invitationForm);

        // Log
        if (log.isInfoEnabled()) {
            log.info(getLogStartText(user) + "is viewing rename invitation screen"
                + " (name '" + invitation.getInvitationName() + "'"
                + ", id " + invitationForm.getInvitationId()
                + ", survey " + invitationForm.getSurveyId() + ")");
        }        
        
        // Populate and return
        populateFormForMode(request, invitationForm, user, invitation, RENAME_MODE);
        // Rename mode only copies the current name into the input. The six-argument overload adds
        // the invitation crumb and the single-invitation menu.
        populateSuperForm(mapping, (AdminActionForm) form, request, response, RENAME_MODE, invitation);
        return prepareForward(mapping, request, RENAME_INVITATION_SCREEN);
    }
    
    /**
     * Shows the copy-invitation screen with a default name for the copy.
     * 
     * @param mapping Struts mapping for this action
     * @param form
     * @param request HTTP request
     * @param response HTTP response
     */
    public ActionForward viewCopyInvitation(ActionMapping mapping, ActionForm form, HttpServletRequest request, 
        HttpServletResponse response) {
        User2 user = ActionUtil.getUser(request);
        InvitationForm invitationForm = (InvitationForm) form;
        
        // Security
        if (!AccessControl.hasPluginFeatureAccess(user, 63)) {
            if (log.isInfoEnabled()) {
                log.info(getLogStartText(user) + "does not have copy invitation access");
            }
            return prepareNoAccessPage(mapping, request, response, invitationForm);
        }
        
        // Entities
        Invitation invitation = loadInvitation(user, invitationForm);
        
        // Log
        if (log.isInfoEnabled()) {
            log.info(getLogStartText(user) + "is viewing copy invitation screen"
                + " (name '" + invitation.getInvitationName() + "'"
                + ", id " + invitationForm.getInvitationId()
                + ", survey " + invitationForm.getSurveyId() + ")");
        }
        
        // Populate and return
        populateFormForMode(request, invitationForm, user, invitation, COPY_MODE);
        // The name field now holds the localized copy prefix plus the old name. copyInvitation
        // later reads whatever the user submits there as the name of the new invitation.
        populateSuperForm(mapping, (AdminActionForm) form, request, response, COPY_MODE, invitation);
        return prepareForward(mapping, request, COPY_INVITATION_SCREEN);
    }
    
    /**
     * Shows the invitation details and the status of its task.
     * 
     * @param mapping Struts mapping for this action
     * @param form
     * @param request HTTP request
     * @param response HTTP response
     */
    public ActionForward viewInvitationDetail(ActionMapping mapping, ActionForm form, HttpServletRequest request, 
        HttpServletResponse response) {
        User2 user = ActionUtil.getUser(request);
        InvitationForm invitationForm = (InvitationForm) form;

        // Security
        if (!AccessControl.hasPluginFeatureAccess(user, 27)) {
            if (log.isInfoEnabled()) {
                log.info(getLogStartText(user) + "does not have edit invitation access");
            }
            return prepareNoAccessPage(mapping, request, response, invitationForm);
        }

        // Load the entities
        Invitation invitation = loadInvitation(user, invitationForm);
        
        // Log
        if (log.isInfoEnabled()) {
            log.info(getLogStartText(user) + "is viewing invitation detail screen"
                + " (name '" + invitation.getInvitationName() + "'"
                + ", id " + invitationForm.getInvitationId()
                + ", survey " + invitationForm.getSurveyId() + ")");
        }        
        
        // Populate and return
        populateFormForMode(request, invitationForm, user, invitation, DETAIL_MODE);
        // Detail mode also registers this invitation as a recent item, and adds plugin menu
        // entries to the page.
        populateSuperForm(mapping, (AdminActionForm) form, request, response, DETAIL_MODE, invitation);
        return prepareForward(mapping, request, INVITATION_DETAIL_SCREEN);

    }
    
     /**
     * Shows the resend invitation screen. 
     * @param mapping Struts mapping for this action
     * @param form
     * @param request HTTP request
     * @param response HTTP response
     */
    public ActionForward viewSendReminders(ActionMapping mapping, ActionForm form, HttpServletRequest request, 
        HttpServletResponse response) {
        User2 user = ActionUtil.getUser(request);
        InvitationForm invitationForm = (InvitationForm) form;
       
        // Security
        if (!AccessControl.hasPluginFeatureAccess(user, 27)) {
            if (log.isInfoEnabled()) {
                log.info(getLogStartText(user) + "does not have edit invitation access");
            }
            return prepareNoAccessPage(mapping, request, response, invitationForm);
        }
        
        // Get survey, invitation and message data
        Invitation invitation = loadInvitation(user, invitationForm);
        
        // Log
        if (log.isInfoEnabled()) {
            log.info(getLogStartText(user) + "is viewing invitation resend screen"
            + " (name '" + invitation.getInvitationName() + "'"
            + ", id " + invitationForm.getInvitationId()
            + ", survey " + invitationForm.getSurveyId() + ")");
        }        
        
        // The survey is loaded for its custom id, which goes into the link placed in the default
        // reminder message.
        SurveyProxy survey = SurveyManager2.getSurvey(user, invitationForm.getSurveyId());

        // Populate the form
        String survName = ResourceNameManager.getResourceName(3, invitationForm.getSurveyId());
        // The link ends in placeholders. For survey link L it becomes
        // L&i=[ID]&k=[KEY]&ro=[REOPEN], the same shape the other default texts use and the &i and
        // &k markers addInvitation looks for.
        String survURL = Util.getSurveyUrl(request, invitationForm.getSurveyId(), survey.getCustomId())
            + "&i=" + "[ID]"
            + "&k=" + "[KEY]"
            + "&ro=[REOPEN]";
        
        // The posted reminder texts are taken first. The defaults below replace only a null or
        // empty subject or message, so text already in the form is kept.
        String message = invitationForm.getReminderMessage();
        String subject = invitationForm.getReminderSubject();
        if (Utilities.isNullOrEmpty(invitationForm.getReminderSubject())) {
            subject = Utilities.getMessage("invitation.default.reminder.subject", survName, invitationForm.getUserLanguage());
        }

        if (Utilities.isNullOrEmpty(invitationForm.getReminderMessage())) {
            message = Utilities.getMessage("invitation.default.reminder.message", survURL, invitationForm.getUserLanguage());
        }
        
        invitationForm.setReminderSubject(subject);
        // The message, default or posted, goes through HtmlEntities.unescapeMarkup before display.
        // Sender name and e-mail always come from the stored invitation and overwrite any posted
        // values.
        invitationForm.setReminderMessage(HtmlEntities.unescapeMarkup(message));
        invitationForm.setFromName(invitation.getFromName());
        invitationForm.setFromEmail(invitation.getFromEmail());
        
        // SEND_REMINDERS_MODE matches no case in populateFormForMode, so this call only sets the
        // resource name that becomes the page title parameter.
        populateFormForMode(request, invitationForm, user, invitation, SEND_REMINDERS_MODE);
        populateSuperForm(mapping, (AdminActionForm) form, request, response, SEND_REMINDERS_MODE, invitation);

        return prepareForward(mapping, request, SEND_REMINDERS_SCREEN);
    }
    
    /**
     * Validates the form and creates a new invitation for the survey from it, then redirects
     * to the invitation detail screen.
     * 
     * @param mapping Struts mapping for this action
     * @param form Struts form beans used in this request
     * @param request HTTP request
     * @param response HTTP response
     */
    public ActionForward addInvitation(ActionMapping mapping, ActionForm form, HttpServletRequest request,
        HttpServletResponse response) {
        // Get data from request and form
        User2 user = ActionUtil.getUser(request);
        InvitationForm invitationForm = (InvitationForm) form;

        // Security
        if (!AccessControl.hasPluginFeatureAccess(user, 28)) {
            log.info(getLogStartText(user) + "does not have create invitation access");
            return prepareNoAccessPage(mapping, request, response, invitationForm);
        }

        // Validate form data
        ActionMessages errors = validateForm(invitationForm, user, ADD_MODE, null);
        // Passing null as the invitation means every date input must be enabled, since
        // validateRequiredFields reads disabled dates from the invitation. On field errors the add
        // page is shown again with the posted values. The warning texts are set directly because
        // this path skips populateFormForMode.
        if (fieldErrorsExist(errors)) {
            setWarningTexts(invitationForm);
            populateSuperForm(mapping, (AdminActionForm) form, request, response, ADD_MODE);
            return prepareForward(mapping, request, ADD_INVITATION_SCREEN, null, errors);
        }

        // Apply data and save
        SurveyProxy survey = SurveyManager2.getSurvey(user, invitationForm.getSurveyId());
        Invitation invitation = new Invitation();
        // When the form's invitation id is 0, applyFormToInvitation skips the running-task lookup,
        // so every enabled date is taken from the form as posted.
        applyFormToInvitation(invitationForm, invitation, user);
        InvitationManager.getInstance().addInvitation(user, survey, invitation);
        // The id is read back from the entity after the save so the redirect below opens the new
        // invitation's detail screen.
        invitationForm.setInvitationId(invitation.getInvitationId());

        // Warn when the invitation message lacks the &i and &k parameters
        String invMessage = invitation.getInvitationMessage();
        log.debug("InvitationAction.addInvitation(): new invitation is saved (name '"
            + invitation.getInvitationName() + "'" + ", id " + invitation.getInvitationId()
            + "). Message;\n " + invMessage);
        InvitationUtil.logInvitation(invitation, "InvitationAction.addInvitation()", log);
        if (invMessage != null) {
            // Only writes a warning to the log and never blocks saving. A message containing both
            // substrings, such as one with ...&i=[ID]&k=[KEY]..., passes. A null message skips the
            // check.
            if (invMessage.indexOf("&i") < 0 || invMessage.indexOf("&k") < 0) {
                log.warn("InvitationAction.addInvitation(): &i and &k are missing from the invitation message."
                    + " Invitation '" + invitation.getInvitationName() + "' (id " + invitation.getInvitationId() + ")");
            }
        }

        // Log
        if (log.isInfoEnabled()) {
            log.info(getLogStartText(user) + "has added invitation"
                + " (name '" + invitation.getInvitationName() + "'"
                + ", id " + invitationForm.getInvitationId()
                + ", survey " + invitationForm.getSurveyId() + ")");
        }        
        
        // The result is a redirect rather than a forward, so reloading the detail page that
        // follows does not post the new invitation again.
        return redirectAfterSave(mapping, request, invitationForm);
    }
    
    /**
     * Copies the invitation given in the invitation form to a new one with the name given
     * by the user.
     * 
     * @param mapping Struts mapping for this action
     * @param form Struts form beans used in this request
     * @param request HTTP request
     * @param response HTTP response
     */
    public ActionForward copyInvitation(ActionMapping mapping, ActionForm form, HttpServletRequest request, 
        HttpServletResponse response) {
        // Get info from form and request
        User2 user = ActionUtil.getUser(request);
        InvitationForm invitationForm = (InvitationForm) form; 
        
        // Security 
        if (!AccessControl.hasPluginFeatureAccess(user, 63)) {
            log.info(getLogStartText(user) + "does not have copy invitation access");
            return prepareNoAccessPage(mapping, request, response, invitationForm);
        }

        // Load entities
        SurveyProxy survey = SurveyManager2.getSurvey(user, invitationForm.getSurveyId());
        InvitationManager invitationManager = InvitationManager.getInstance();
        // The form's invitation id still names the source invitation at this point, while its name
        // field holds the name chosen for the copy.
        Invitation oldInvitation = invitationManager.getInvitation(user, invitationForm.getInvitationId());
        
        // Create new invitation
        Invitation invitation = new  Invitation();
        String name = invitationForm.getInvitationName();
        // The name is set first. copyInvitationFields never touches the name, so the user's entry
        // survives the copy.
        invitation.setInvitationName(name);
        copyInvitationFields(oldInvitation, invitation);
        // The copy is stored as a new invitation of the same survey. The loaded source object is
        // only read, not saved back.
        invitationManager.addInvitation(user, survey, invitation);

        // Log
        if (log.isInfoEnabled()) {
            log.info(getLogStartText(user) + "has copied invitation"
                + " (old: name '" + oldInvitation.getInvitationName() + "'"
                + ", id " + oldInvitation.getInvitationId()
                + " - new: name '" + invitation.getInvitationName() + "'"
                + ", id " + invitation.getInvitationId()
                + " - survey " + invitationForm.getSurveyId() + ")");
        }
        
        // Unlike adding, copying returns to the invitation list instead of opening the new
        // invitation's detail screen.
        return redirectToList(mapping, request, invitationForm);
    }
    
    /**
     * Saves the edited invitation settings and redirects to the detail screen. A send date
     * that a running task is currently using is not changed.
     * 
     * @param mapping Struts mapping for this action
     * @param form Struts form beans used in this request
     * @param request HTTP request
     * @param response HTTP response
     */
    public ActionForward editInvitation(ActionMapping mapping, ActionForm form, HttpServletRequest request, 
        HttpServletResponse response) {
        // Get info from form and request
        User2 user = ActionUtil.getUser(request);
        InvitationForm invitationForm = (InvitationForm) form; 
        
        // Security 
        if (!AccessControl.hasPluginFeatureAccess(user, 27)) {
            log.info(getLogStartText(user) + "does not have edit invitation access");
            return prepareNoAccessPage(mapping, request, response, invitationForm);
        }
        
        // Load entities
        SurveyProxy survey = SurveyManager2.getSurvey(user, invitationForm.getSurveyId());
        InvitationManager invitationManager = InvitationManager.getInstance();
        Invitation invitation = invitationManager.getInvitation(user, invitationForm.getInvitationId());
        // A missing invitation sends the user back to the list instead of showing the edit page or
        // validating anything.
        if (invitation == null) {
            ActionMessages messages = new ActionMessages();
            addUserErrorMessage(messages, "invitation.error.notFound");
            return redirectToList(mapping, request, invitationForm);
        }

        // The stored invitation is passed so validateRequiredFields can take the dates whose
        // inputs are disabled from it instead of from the form.
        ActionMessages errors = validateForm(invitationForm, user, EDIT_MODE, invitation);
        if (fieldErrorsExist(errors)) {
            setWarningTexts(invitationForm);
            populateSuperForm(mapping, (AdminActionForm) form, request, response, EDIT_MODE, invitation);
            return prepareForward(mapping, request, EDIT_INVITATION_SCREEN, null, errors);
        }
        
        // Apply form data and save
        applyFormToInvitation(invitationForm, invitation, user);
        // Members that applyFormToInvitation does not set, such as the sent dates and the status,
        // keep the values loaded from storage when this update is written.
        invitationManager.updateInvitation(user, survey, invitation, true);
        
        // Log
        if (log.isInfoEnabled()) {
            log.info(getLogStartText(user) + "has updated invitation"
                + " (name '" + invitation.getInvitationName() + "'"
                + ", id " + invitation.getInvitationId()
                + ", survey " + invitationForm.getSurveyId() + ")");
        }
        
        // DEBUG
        if (log.isDebugEnabled()) {
            InvitationUtil.logInvitation(invitation, "InvitationAction.addInvitation(): info", log);
        }
        
        return redirectAfterSave(mapping, request, invitationForm);
    }
    
    /**
     * Changes the name of the invitation.
     * 
     * @param mapping Struts mapping for this action
     * @param form Struts form beans used in this request
     * @param request HTTP request
     * @param response HTTP response
     */
    public ActionForward renameInvitation(ActionMapping mapping, ActionForm form, HttpServletRequest request, 
        HttpServletResponse response) {
        // Get data from request and form
        User2 user = ActionUtil.getUser(request);
        InvitationForm invitationForm = (InvitationForm) form; 
        
        // Security 
        if (!AccessControl.hasPluginFeatureAccess(user, 27)) {
            log.info(getLogStartText(user) + "does not have edit invitation access");
            return prepareNoAccessPage(mapping, request, response, invitationForm);
        }
        
        // Load entities
        SurveyProxy survey = SurveyManager2.getSurvey(user, invitationForm.getSurveyId());
        InvitationManager invitationManager = InvitationManager.getInstance();
        Invitation invitation = invitationManager.getInvitation(user, invitationForm.getInvitationId());
        // Only the name changes. Every other value is written back as it was loaded.
        invitation.setInvitationName(invitationForm.getInvitationName());
        invitationManager.updateInvitation(user, survey, invitation, false);   
        
        // Log
        if (log.isInfoEnabled()) {
            log.info(getLogStartText(user) + "has renamed invitation"
                + " (name '" + invitation.getInvitationName() + "'"
                + ", id " + invitation.getInvitationId()
                + ", survey " + invitationForm.getSurveyId() + ")");
        }

        return redirectToList(mapping, request, invitationForm);
    }
    
    /**
     * Starts the invitation task and shows the detail or the list screen.
     * 
     * @param mapping Struts mapping for this action
     * @param form Struts form beans used in this request
     * @param request HTTP request
     * @param response HTTP response
     */
    public ActionForward activateInvitation(ActionMapping mapping, ActionForm form, HttpServletRequest request, 
        HttpServletResponse response) {
        // Get data from request and form
        User2 user = ActionUtil.getUser(request);
        InvitationForm invitationForm = (InvitationForm) form; 
        SurveyProxy survey = SurveyManager2.getSurvey(user, invitationForm.getSurveyId());
        
        // Security 
        if (!AccessControl.hasPluginFeatureAccess(user, 27)) {
            if (log.isInfoEnabled()) {
                log.info(getLogStartText(user) + "does not have edit invitation access");
            }
            return prepareNoAccessPage(mapping, request, response, invitationForm);
        }
        
        if (log.isInfoEnabled()) {
            log.info(getLogStartText(user) + " activates invitation (id "
                + invitationForm.getInvitationId() + ", survey " + invitationForm.getSurveyId() + ")");
        }


        InvitationManager manager = InvitationManager.getInstance();
        // The invitation is loaded only for the debug log. The task itself is started by the id
        // from the form.
        Invitation invitation = manager.getInvitation(user, invitationForm.getInvitationId());

        if (log.isDebugEnabled()) 
            InvitationUtil.logInvitation(invitation, "InvitationAction.activateInvitation()", log);
        
        // Both the start and stop paths pass the request user and the loaded survey along with the
        // form's invitation id.
        manager.startInvitationTask(user, survey, invitationForm.getInvitationId());
        
        // DETAIL_NEXT_SCREEN matches the nextScreen=detail parameter in the links built by
        // populateTaskStatus, so a click on the detail page returns there. Any other value shows
        // the list. Both are direct calls, so the view method's own feature check also runs.
        if (DETAIL_NEXT_SCREEN.equals(invitationForm.getNextScreen())) {
            return viewInvitationDetail(mapping, form, request, response);
        }
        return viewListInvitations(mapping, form, request, response);
    }
    
    /**
     * Stops the invitation task and shows the detail or the list screen.
     * 
     * @param mapping Struts mapping for this action
     * @param form Struts form beans used in this request
     * @param request HTTP request
     * @param response HTTP response
     */
    public ActionForward deactivateInvitation(ActionMapping mapping, ActionForm form, HttpServletRequest request, 
        HttpServletResponse response) {
        // Get data from request and form
        User2 user = ActionUtil.getUser(request);
        InvitationForm invitationForm = (InvitationForm) form; 
        SurveyProxy survey = SurveyManager2.getSurvey(user, invitationForm.getSurveyId());
        
        // Security 
        if (!AccessControl.hasPluginFeatureAccess(user, 27)) {
            if (log.isInfoEnabled()) {
                log.info(getLogStartText(user) + "does not have edit invitation access");
            }
            return prepareNoAccessPage(mapping, request, response, invitationForm);
        }
        
        if (log.isInfoEnabled()) {
            log.info(getLogStartText(user) + " deactivates invitation (id "
                + invitationForm.getInvitationId() + ", survey " + invitationForm.getSurveyId() + ")");
        }
        
        InvitationManager manager = InvitationManager.getInstance();
        manager.stopInvitationTask(user, survey, invitationForm.getInvitationId());

        // Same return rule as activateInvitation: detail when asked for by nextScreen, otherwise
        // the list.
        if (DETAIL_NEXT_SCREEN.equals(invitationForm.getNextScreen())) {
            return viewInvitationDetail(mapping, form, request, response);
        }
        return viewListInvitations(mapping, form, request, response);
    }
    
    /**
     * Deletes the invitation from the system, unless an import or export is in progress
     * for it.
     * 
     * @param mapping Struts mapping for this action
     * @param form Struts form beans used in this request
     * @param request HTTP request
     * @param response HTTP response
     */
    public ActionForward deleteInvitation(ActionMapping mapping, ActionForm form, HttpServletRequest request, 
        HttpServletResponse response) {
        // Get data from request and form
        User2 user = ActionUtil.getUser(request);
        InvitationForm invitationForm = (InvitationForm) form; 
        long invitationId = invitationForm.getInvitationId();

        // If an import or export is in progress, redirect to the list view and show a notification
        long importCount = InvitationManager.getInstance().getImportCount(invitationId);
        // Both counts are read by invitation id. A positive count in either one stops the delete
        // before the survey is even loaded.
        long exportCount = InvitationManager.getInstance().getExportCount(invitationId);
        String errorMessage = null;
        if (importCount > 0)
            errorMessage = "global.error.importInProgress";
        // When both counts are positive, the export message wins because its assignment comes
        // second.
        if (exportCount > 0)
            errorMessage = "global.error.exportInProgress";

        // The warning rides on a redirect to the list through setRedirectMessage, and nothing is
        // deleted.
        if (!Utilities.isNullOrEmpty(errorMessage)) {
            ActionRedirect out = prepareRedirect(mapping, request, "invitation_do",
                new String[][] { 
                    { "action", "viewListInvitations" }, 
                    { "surveyId", "" + invitationForm.getSurveyId() } });
            setRedirectMessage(out, "userWarnings", errorMessage);
            return out;
        }
        
        // Load entities
        SurveyProxy survey = SurveyManager2.getSurvey(user, invitationForm.getSurveyId());
        
        // Security 
        if (!AccessControl.hasPluginFeatureAccess(user, 26)) {
            if (log.isInfoEnabled()) {
                log.info(getLogStartText(user) + " do not have delete invitation access");
            }
            return prepareNoAccessPage(mapping, request, response, invitationForm);
        }
        
        // Delete
        InvitationManager.getInstance().deleteInvitation(user, survey, invitationId);
        
        // Drops the recent-item entry keyed by type 14 and this id, the same pair the detail
        // screen sets when it registers the entry. A deleted invitation therefore leaves the
        // recent items.
        removeRecentItem(request, 14, invitationId);
        
        // Log
        if (log.isInfoEnabled()) {
            log.info(getLogStartText(user) + "has deleted invitation"
                + " (id " + invitationId + ", survey " + invitationForm.getSurveyId() + ")");
        }        
        
        return redirectToList(mapping, request, invitationForm);
    }

    /**
     * Used by Send Reminders to collect reminderText and send it to invitees.
     */
     public ActionForward sendReminders(ActionMapping mapping, ActionForm form, HttpServletRequest request, 
        HttpServletResponse response) {
        // Get data from request and form
        User2 user = ActionUtil.getUser(request);
        InvitationForm invitationForm = (InvitationForm) form; 
        SurveyProxy survey = SurveyManager2.getSurvey(user, invitationForm.getSurveyId());

        // Security
        if (!AccessControl.hasPluginFeatureAccess(user, 29)) {
            if (log.isInfoEnabled()) {
                log.info(getLogStartText(user) + "does not have invitation invitee access");
            }
            return prepareNoAccessPage(mapping, request, response, invitationForm);
        }
        
        // Send message and redirect
        InvitationManager invitationManager = InvitationManager.getInstance();
        Invitation invitation = invitationManager.getInvitation(user, invitationForm.getInvitationId());
        // The stored invitation is passed together with the posted subject, message, content type
        // and sender name and e-mail. None of these posted values are written into the invitation
        // here.
        invitationManager.sendInvitation(survey, invitation, invitationForm.getReminderSubject(),
            invitationForm.getReminderMessage(), invitationForm.getContentType(),
            invitationForm.getFromName(), invitationForm.getFromEmail());
        
        // Log
        if (log.isInfoEnabled()) {
            log.info(getLogStartText(user) + "has sent reminders for invitation"
                + " (name '" + invitation.getInvitationName() + "'"
                + ", id " + invitationForm.getInvitationId()
                + ", survey " + invitationForm.getSurveyId() + ")");
        }        
        
        ActionMessages messages = new ActionMessages();
        addUserInfoMessage(messages, "invitation.info.invitationSendingStarted");
        
        // Ends on the list with the shared confirmation, as copy, rename and delete do.
        return redirectToList(mapping, request, invitationForm);
    }
    
    /**
     * Fills in the screen descriptor fields with the common values. 
     * 
     * Screen descriptors of each invitation action is constructed with almost similar settings.
     * This method is used in setting the fields and it should be called at the end of each action
     * method.
     */
    @Override
    protected void populateSuperForm(ActionMapping mapping, AdminActionForm form, HttpServletRequest request,
            HttpServletResponse response, int mode) {
        InvitationForm invitationForm = (InvitationForm) form;
        long invitationId = invitationForm.getInvitationId();
        long surveyId = invitationForm.getSurveyId();

        // Every mode marks the form with confirm-exit and sets the invitation context guide before
        // the mode-specific settings.
        form.setConfirmExit(true);
        
        setContextGuide(mapping, form, request, "invitation", (String[][]) null, true);
        
        // Both ids are turned into strings and become the parameters of the action menu links.
        String[][] parameters = new String[][] {
            { "surveyId", surveyId + "" }, 
            { "invitationId", invitationId + "" } 
            };
            
        // Set crumbs
        setCrumbs(mapping, form, request, surveyId, 2, 12);

        String surveyTitle = ResourceNameManager.getResourceName(3, surveyId);
        String lang = invitationForm.getUserLanguage();
        
        // Only list and add have a case here. Other modes get only the common settings above from
        // this overload and rely on the one that takes an invitation.
        switch (mode) {
            case LIST_MODE:
                setActionMenu(mapping, form, request, INVITATION_BASIC_MENU, parameters);
                setPageAttributes(form, "images/big/invitations_48_48.png", "invitations.title", surveyTitle);
                break;
            case ADD_MODE:
                setActionMenu(mapping, form, request, INVITATION_BASIC_MENU, parameters);
                setPageAttributes(form, "images/big/invitation_add_48_48.png", "invitation.title.add",
                    Utilities.getMessage("invitation.actionMenu.new", lang));
                break;
            default:
                break;
        }
    }
    
    /**
     * Fills in the screen descriptor fields with the common values. 
     * 
     * Screen descriptors of each invitation action is constructed with almost similar settings.
     * This method is used in setting the fields and it should be called at the end of each action
     * method.
     */
    protected void populateSuperForm(ActionMapping mapping, AdminActionForm form, HttpServletRequest request,
            HttpServletResponse response, int mode, Invitation invitation) {
        InvitationForm invitationForm = (InvitationForm) form;
        long invitationId = invitationForm.getInvitationId();
        long surveyId = invitationForm.getSurveyId();
        form.setConfirmExit(true);
        
        setContextGuide(mapping, form, request, "invitation", (String[][]) null, true);
            
        String[][] parameters = new String[][] {
            {"surveyId", surveyId + "" }, 
            {"invitationId", invitationId + "" }, 
            };
        // The survey is reloaded for buildBreadcrumbs. Every mode that calls it needs a non-null
        // invitation, because the crumb's label and link come from it.
        User2 user = ActionUtil.getUser(request); 
        SurveyProxy survey = SurveyManager2.getSurvey(user, surveyId);
        String surveyTitle = ResourceNameManager.getResourceName(3, surveyId);
        String resourceName = invitationForm.getResourceName();
        String lang = invitationForm.getUserLanguage();
        
        // Invitation modes build crumbs that end in the invitation's own node and use the resource
        // name set earlier by populateFormForMode as the title parameter. List and add use
        // survey-level crumbs and the survey title or the new-item text.
        switch (mode) {
            case LIST_MODE: {
                setCrumbs(mapping, form, request, surveyId, 2, 13);
                setActionMenu(mapping, form, request, INVITATION_BASIC_MENU, parameters);
                setPageAttributes(form, "images/big/invitations_48_48.png", "invitations.title", surveyTitle);
                break;
            }
            case ADD_MODE: {
                setCrumbs(mapping, form, request, surveyId, 2, 13);
                setActionMenu(mapping, form, request, INVITATION_BASIC_MENU, parameters);
                setPageAttributes(form, "images/big/invitation_add_48_48.png", "invitation.title.add",
                    Utilities.getMessage("invitation.actionMenu.new", lang));
                break;
            }
            case RENAME_MODE: {
                // The crumb list from buildBreadcrumbs is handed to setCrumbs with the invitation
                // id. The same pattern repeats in each invitation mode below.
                MenuList crumbs = buildBreadcrumbs(mapping, user, survey, invitation);
                setCrumbs(form, request, crumbs, invitationForm.getInvitationId(), 11, 0);
                setActionMenu(mapping, form, request, INVITATION_MENU, parameters);
                setPageAttributes(form, "images/big/invitation_edit_48_48.png", "invitation.title.rename", resourceName);
                break;
            }
            case COPY_MODE: {
                MenuList crumbs = buildBreadcrumbs(mapping, user, survey, invitation);
                setCrumbs(form, request, crumbs, invitationForm.getInvitationId(), 11, 0);
                setActionMenu(mapping, form, request, INVITATION_BASIC_MENU, parameters);
                setPageAttributes(form, "images/big/invitation_copy_48_48.png", "invitation.title.copy", resourceName);
                break;
            }
            case EDIT_MODE: {
                MenuList crumbs = buildBreadcrumbs(mapping, user, survey, invitation);
                setCrumbs(form, request, crumbs, invitationForm.getInvitationId(), 11, 0);
                setActionMenu(mapping, form, request, INVITATION_MENU, parameters);
                setPageAttributes(form, "images/big/invitation_edit_48_48.png", "invitation.title.edit", resourceName);
                break;
            }
            case EXPORT_INVITEES_MODE: {
                MenuList crumbs = buildBreadcrumbs(mapping, user, survey, invitation);
                setCrumbs(form, request, crumbs, invitationForm.getInvitationId(), 11, 0);
                setActionMenu(mapping, form, request, INVITATION_MENU, parameters);
                setPageAttributes(form, "images/big/invitees_export_48_48.png", "invitation.exportInvitees", resourceName);
                break;
            }
            case DETAIL_MODE: {
                MenuList crumbs = buildBreadcrumbs(mapping, user, survey, invitation);
                setCrumbs(form, request, crumbs, invitationForm.getInvitationId(), 11, 0);
                // After the menu is set, plugins registered for IPageActionInvitation add their
                // own entries. Only the detail page includes them.
                setActionMenu(mapping, form, request, INVITATION_MENU, parameters);

                // Add actions managed by the plugins
                addPluginMenuItems(request, response, form, IPageActionInvitation.class.getName());
                
                setPageAttributes(form, "images/big/invitation_detail_48_48.png", "invitation.title.detail",
                    resourceName);
                // The recent item links back to this detail view with both ids and is labelled
                // with the invitation name from the resource name field.
                MenuListItem item = Util.createRecentItem(mapping, request,
                    "images/medium/box_content/invitations_16_16.gif", resourceName,
                    "invitation_do", new String[][] {
                        { "action", "viewInvitationDetail" },
                        { "surveyId", surveyId + "" },
                        { "invitationId", invitationId + "" }
                    });

                item.setResourceType(14);
                item.setResourceId(invitationId);
                setRecentItem(request, item);
                break;
            }
            case SEND_REMINDERS_MODE: {
                MenuList crumbs = buildBreadcrumbs(mapping, user, survey, invitation);
                setCrumbs(form, request, crumbs, invitationForm.getInvitationId(), 11, 0);
                setActionMenu(mapping, form, request, INVITATION_MENU, parameters);
                setPageAttributes(form, "images/big/invitation_detail_48_48.png", "invitation.title.sendReminders", resourceName);
                break;
            }
            default:
                break;
        }
    }

    // ---Helpers----------------------------------------------------------------------------------
    
    /**
     * Copies the settings of one invitation to another.
     */
    private void copyInvitationFields(Invitation src, Invitation dest) {
        // Copies content type, sender, texts, the six send dates, status, dispatch time and close
        // time. The name is left to the caller. Members not listed, such as the remind-incomplete
        // setting and the sent dates, keep the destination's own values.
        dest.setContentType(src.getContentType());
        dest.setFromEmail(src.getFromEmail());
        dest.setFromName(src.getFromName());
        dest.setInvitationDate(src.getInvitationDate());
        dest.setInvitationSubject(src.getInvitationSubject());
        dest.setInvitationMessage(src.getInvitationMessage());
        dest.setReminder1Date(src.getReminder1Date());
        dest.setReminder2Date(src.getReminder2Date());
        dest.setReminder3Date(src.getReminder3Date());
        dest.setReminder4Date(src.getReminder4Date());
        dest.setReminder5Date(src.getReminder5Date());
        dest.setReminderSubject(src.getReminderSubject());
        dest.setReminderMessage(src.getReminderMessage());
        dest.setLastReminderSubject(src.getLastReminderSubject());
        dest.setLastReminderMessage(src.getLastReminderMessage());
        dest.setStatus(src.getStatus());
        dest.setDispatchTime(src.getDispatchTime());
        dest.setCloseTime(src.getCloseTime());
    }
    
    /**
     * Gathers form data and applies user input into the given <code>Invitation</code> entity. 
     */
    private void applyFormToInvitation(InvitationForm form, Invitation invitation, User2 user) {
        // Collect data from form
        InvitationManager im = InvitationManager.getInstance();
        // The survey is needed only for the running-task lookup below.
        SurveyProxy survey = SurveyManager2.getSurvey(user, form.getSurveyId());
        
        boolean isRunning = false;  
        // A form invitation id of 0 is treated as a new invitation, so no task lookup is made and
        // isRunning stays false.
        if (form.getInvitationId() != 0) {
            isRunning = im.isTaskRunning(user, survey, invitation);
        }
        
        // runningSendDate stays 0 when no task runs. chooseReminderDate ignores it then, because
        // it tests isRunning first.
        long runningSendDate = 0;
        if (isRunning) {
            runningSendDate = im.getRunningInvitationSendDate(invitation);
        }
        
        invitation.setInvitationName(form.getInvitationName());
        invitation.setFromName(form.getFromName());
        invitation.setFromEmail(form.getFromEmail());
        String contentType = form.getContentType();
        invitation.setContentType(contentType);

        invitation.setInvitationSubject(form.getInvitationSubject());
        // The message body is unescaped with HtmlEntities.unescapeMarkup before storing, as are
        // both reminder messages below. Subjects are stored as posted.
        invitation.setInvitationMessage(HtmlEntities.unescapeMarkup(form.getInvitationMessage()));
        
        invitation.setRemindIncompleteOn(form.getRemindIncompleteOn());
        
        // All six dates are parsed up front, but only those whose enabled flag is set are written.
        // A disabled date keeps the value the invitation already holds.
        long invDate = Utilities.parseDate(user, form.getInvitationDate());
        long rem1Date = Utilities.parseDate(user, form.getReminder1Date());
        long rem2Date = Utilities.parseDate(user, form.getReminder2Date());
        long rem3Date = Utilities.parseDate(user, form.getReminder3Date());
        long rem4Date = Utilities.parseDate(user, form.getReminder4Date());
        long rem5Date = Utilities.parseDate(user, form.getReminder5Date());
        
        // Only enabled dates are applied.
        if (form.getInvitationDateEnabled()) {
            // Example: a running task sends at T and the stored invitation date is also T, while
            // the form posts T+86,400,000. chooseReminderDate returns T, so the date in use stays.
            // With any other stored value, the posted date is taken.
            invitation.setInvitationDate(
                chooseReminderDate(
                    isRunning,
                    invDate,
                    invitation.getInvitationDate(),
                    runningSendDate));
        }
        if (form.getReminder1DateEnabled()) {
            invitation.setReminder1Date(
                chooseReminderDate(
                    isRunning,
                    rem1Date,
                    invitation.getReminder1Date(),
                    runningSendDate));
        }
        if (form.getReminder2DateEnabled()) {
            invitation.setReminder2Date(
                chooseReminderDate(
                    isRunning,
                    rem2Date,
                    invitation.getReminder2Date(),
                    runningSendDate));
        }
        if (form.getReminder3DateEnabled()) {
            invitation.setReminder3Date(
                chooseReminderDate(
                    isRunning,
                    rem3Date,
                    invitation.getReminder3Date(),
                    runningSendDate));
        }
        if (form.getReminder4DateEnabled()) {
            invitation.setReminder4Date(
                chooseReminderDate(
                    isRunning,
                    rem4Date,
                    invitation.getReminder4Date(),
                    runningSendDate));
        }
        if (form.getReminder5DateEnabled()) {
            invitation.setReminder5Date(
                chooseReminderDate(
                    isRunning,
                    rem5Date,
                    invitation.getReminder5Date(),
                    runningSendDate));
        }

        
        // The reminder texts are written whatever dates are set. validateRequiredFields has
        // already required them when a first reminder date exists.
        invitation.setReminderSubject(form.getReminderSubject());
        invitation.setReminderMessage(HtmlEntities.unescapeMarkup(form.getReminderMessage()));
        invitation.setLastReminderSubject(form.getLastReminderSubject());
        invitation.setLastReminderMessage(HtmlEntities.unescapeMarkup(form.getLastReminderMessage()));
    }
    
    /**
     * Sets form fields suitable for the current mode.
     */
    private void populateFormForMode(
        HttpServletRequest request, InvitationForm invitationForm, 
        User2 user, Invitation invitation, int mode) {
        // The survey is passed on to the add, edit and detail fillers, which read its custom id,
        // dates and lock state.
        SurveyProxy survey = SurveyManager2.getSurvey(user, invitationForm.getSurveyId());
        
        // resourceName is set here and read later by populateSuperForm for the page title and the
        // recent item label, so this method must run first.
        if (invitation != null) {
            invitationForm.setResourceName(invitation.getInvitationName());
        }

        // The rename, copy, edit and detail cases call methods on the invitation, so those modes
        // need a non-null one. List and add work without it.
        switch (mode) {
            case LIST_MODE:
                setInvitationTable(invitationForm, user);
                break;
            case ADD_MODE:
                populateNewForm(request, invitationForm, user, survey);
                break;
            case RENAME_MODE:
                invitationForm.setInvitationName(invitation.getInvitationName());
                break;
            case COPY_MODE:
                // Set the name
                String copy = Utilities.getMessage("global.copyOf", invitationForm.getUserLanguage());
                // Example: with localized prefix P and old name Spring, the field becomes "P
                // Spring", joined by a single space.
                String invName = invitation.getInvitationName();
                String newName = copy + " " + invName;
                invitationForm.setInvitationName(newName);
                break;
            case EDIT_MODE:
                populateEditForm(request, invitationForm, user, survey, invitation);
                break;
            case DETAIL_MODE:
                populateDetailForm(request, invitationForm, user, survey, invitation);
                break;
            default:
                break;
        }
    }
    
    /**
     * Fills the read-only detail view. It sets the formatted send and sent dates, the status text,
     * date-range and near-stop warnings, and tag checks on the three message texts. It also sets
     * invitee counts, the import count, the survey lock state and the task status image and link.
     */
    private void populateDetailForm(HttpServletRequest request, InvitationForm invitationForm, User2 user, SurveyProxy survey, Invitation invitation) {
        // Warnings gathered here reach the request only through the addMessages call near the end
        // of this method.
        ActionMessages messages = new ActionMessages();
        
        // Setup controls
        setCalendarFields(invitationForm, user, survey, invitation);
        
        // Load data into form
        long invitationId = invitationForm.getInvitationId();
        // Every date on the detail page is formatted with the user's own date format.
        SimpleDateFormat format = Utilities.getDateFormat(user);
        invitationForm.setInvitationName(invitation.getInvitationName());
        InvitationManager invitationManager = InvitationManager.getInstance();
        // The raw task status becomes a localized text here. populateTaskStatus asks for it again
        // to choose the image and link.
        String status = invitationManager.getInvitationTaskStatus(user, survey, invitation);
        invitationForm.setStatus(Util.getTaskStatusMessage(invitationForm.getUserLanguage(), status));
        
        // The invitation date is formatted without the above-zero test the reminders get. Reminder
        // and sent dates are set only when above 0, so an unset one leaves the form field as it
        // was.
        invitationForm.setInvitationDate(format.format(new Date(invitation.getInvitationDate())));
        if (invitation.getReminder1Date() > 0) {
            invitationForm.setReminder1Date(format.format(new Date(invitation.getReminder1Date())));
        }
        if (invitation.getReminder2Date() > 0) {
            invitationForm.setReminder2Date(format.format(new Date(invitation.getReminder2Date())));
        }
        if (invitation.getReminder3Date() > 0) {
            invitationForm.setReminder3Date(format.format(new Date(invitation.getReminder3Date())));
        }
        if (invitation.getReminder4Date() > 0) {
            invitationForm.setReminder4Date(format.format(new Date(invitation.getReminder4Date())));
        }
        if (invitation.getReminder5Date() > 0) {
            invitationForm.setReminder5Date(format.format(new Date(invitation.getReminder5Date())));
        }

        // Sent dates use the same above-zero rule, so a date not yet sent shows nothing.
        if (invitation.getInvitationSentDate() > 0) {
            invitationForm.setInvitationSentDate(format.format(new Date(invitation.getInvitationSentDate())));
        }
        if (invitation.getReminder1SentDate() > 0) {
            invitationForm.setReminder1SentDate(format.format(new Date(invitation.getReminder1SentDate())));
        }
        if (invitation.getReminder2SentDate() > 0) {
            invitationForm.setReminder2SentDate(format.format(new Date(invitation.getReminder2SentDate())));
        }
        if (invitation.getReminder3SentDate() > 0) {
            invitationForm.setReminder3SentDate(format.format(new Date(invitation.getReminder3SentDate())));
        }
        if (invitation.getReminder4SentDate() > 0) {
            invitationForm.setReminder4SentDate(format.format(new Date(invitation.getReminder4SentDate())));
        }
        if (invitation.getReminder5SentDate() > 0) {
            invitationForm.setReminder5SentDate(format.format(new Date(invitation.getReminder5SentDate())));
        }
        
        long invDate = invitation.getInvitationDate();
        long rem1Date = invitation.getReminder1Date();
        long rem2Date = invitation.getReminder2Date();
        long rem3Date = invitation.getReminder3Date();
        long rem4Date = invitation.getReminder4Date();
        long rem5Date = invitation.getReminder5Date();
        
        long startDate = survey.getStartDate();
        long stopDate = survey.getStopDate();
        
        String lang = invitationForm.getUserLanguage();
        
        String warning = "invitation.warning.notInDateRange";
        // A positive date outside the survey's start-to-stop period gets a warning on its own
        // field. Zero means unset and is skipped.
        if (invDate > 0 && !Utilities.isBetween(invitation.getInvitationDate(), startDate, stopDate)) {
            invitationForm.setInvitationDateInDateRangeMsg(Utilities.getMessage(warning, lang));
        }
        if (rem1Date > 0 && !Utilities.isBetween(invitation.getReminder1Date(), startDate, stopDate)) {
            invitationForm.setReminder1DateInDateRangeMsg(Utilities.getMessage(warning, lang));
        }
        if (rem2Date > 0 && !Utilities.isBetween(invitation.getReminder2Date(), startDate, stopDate)) {
            invitationForm.setReminder2DateInDateRangeMsg(Utilities.getMessage(warning, lang));
        }
        if (rem3Date > 0 && !Utilities.isBetween(invitation.getReminder3Date(), startDate, stopDate)) {
            invitationForm.setReminder3DateInDateRangeMsg(Utilities.getMessage(warning, lang));
        }
        if (rem4Date > 0 && !Utilities.isBetween(invitation.getReminder4Date(), startDate, stopDate)) {
            invitationForm.setReminder4DateInDateRangeMsg(Utilities.getMessage(warning, lang));
        }
        if (rem5Date > 0 && !Utilities.isBetween(invitation.getReminder5Date(), startDate, stopDate)) {
            invitationForm.setReminder5DateInDateRangeMsg(Utilities.getMessage(warning, lang));
        }
        
        // Warn when a send date falls within the last hour before the survey stop date.
        long threshold = stopDate - 3600 * 1000;
        // Example: a stopDate of 10,000,000 ms gives a threshold of 6,400,000. A reminder at
        // 7,000,000 sets the flag. The || stops further checks once one date matches, and a single
        // warning is added however many dates fall in the window.
        boolean nearStopDate = Utilities.isBetween(invDate, threshold, stopDate);
        nearStopDate = nearStopDate || Utilities.isBetween(rem1Date, threshold, stopDate);
        nearStopDate = nearStopDate || Utilities.isBetween(rem2Date, threshold, stopDate);
        nearStopDate = nearStopDate || Utilities.isBetween(rem3Date, threshold, stopDate);
        nearStopDate = nearStopDate || Utilities.isBetween(rem4Date, threshold, stopDate);
        nearStopDate = nearStopDate || Utilities.isBetween(rem5Date, threshold, stopDate);
        
        if (nearStopDate)
            addUserWarningMessage(messages, "invitation.warning.datesNearStopDate");
        
        // Check for the availability of tags
        InvitationTextStatus invStatus = new InvitationTextStatus();
        // checkMessages records in invStatus which tags each text holds and whether its survey id
        // is right. An empty text skips its tag warning, but the survey-id check below covers all
        // three texts.
        InvitationUtil.checkMessages(survey, invStatus, invitation);
        if (!Utilities.isNullOrEmpty(invitation.getInvitationMessage())) {
            if (!invStatus.hasInvitationKeyTag() || !invStatus.hasInvitationIdTag())
                addUserWarningMessage(messages, "invitation.warning.invitationText");
        }
        if (!Utilities.isNullOrEmpty(invitation.getReminderMessage())) {
            if (!invStatus.hasReminderKeyTag() || !invStatus.hasReminderIdTag())
                addUserWarningMessage(messages, "invitation.warning.reminderText");
        }
        if (!Utilities.isNullOrEmpty(invitation.getLastReminderMessage())) {
            if (!invStatus.hasLastReminderKeyTag() || !invStatus.hasLastReminderIdTag())
                addUserWarningMessage(messages, "invitation.warning.lastReminderText");
        }
        if (!invStatus.isInvitationSurveyIdCorrect() || !invStatus.isReminderSurveyIdCorrect()
                || !invStatus.isLastReminderSurveyIdCorrect()) {
            // The warning names the survey by its custom id when one is set, otherwise by its
            // numeric id.
            addUserWarningMessage(
                messages,
                "invitation.warning.incorrectSurveyIdWithParam", 
                Utilities.isNullOrEmpty(survey.getCustomId()) ? (survey.getSurveyId() + "") : survey.getCustomId());
        }
        
        // Load invitee counts: total, responded and with errors
        invitationForm.setInviteesTotal(invitation.getInviteeCount());
        // The total comes from the invitation. Responded invitees come from a static count by id,
        // and the error count is the number of invitees still in the default state.
        invitationForm.setInviteesResponded(Invitation.countRespondedInvitees(invitationId));
        invitationForm.setInviteesWithError(invitation.countInviteesInDefaultState());
        
        // Import threads and survey lock status: locked by, lock message, unlock option
        invitationForm.setImportThreadsActive(InvitationManager.getInstance().getImportCount(invitationId));

        // A locked survey shows who holds the lock. An unlocked one shows a closing reason, if
        // any, and whether unlocking is offered.
        if (survey.isLocked()) {
        	setLockedByDetails(invitationForm, user, survey);
        } else {
        	setLockStatus(invitationForm, user, survey);
        }
        
        // Add messages
        addMessages(request, messages);
        
        // Load settings
        populateTaskStatus(invitationForm, survey, invitation);
    }
    
    /**
     * Sets the lock status text for an unlocked survey from the first closing reason found,
     * checked in this order: outside the run period, response limit reached, quotas full, survey
     * issues. Any of these turns the unlock option off. With none, the unlock flag keeps whatever
     * value the form had.
     */
    private void setLockStatus(InvitationForm invitationForm, User2 user, SurveyProxy survey) {
        boolean unlockOpt = true;
         
        if (ActionUtil.isOutsideRunPeriod(survey)) {
                invitationForm.setStatusLock(Utilities.getMessage("survey.closedByDate", user.getPreferences().getLanguage()));
                unlockOpt = false;
        } 
        else if (survey.isResponseLimitReached()) {
                invitationForm.setStatusLock(Utilities.getMessage("survey.closedByMaxResponses", user.getPreferences().getLanguage()));
                unlockOpt = false;                  
        }
        else if (survey.isQuotaFull()) {
                invitationForm.setStatusLock(Utilities.getMessage("survey.closedByQuotas", user.getPreferences().getLanguage()));
                unlockOpt = false;
        }
        else if (survey.hasSurveyIssues()) {
                invitationForm.setStatusLock(Utilities.getMessage("global.error.whileLoading", user.getPreferences().getLanguage()));
                unlockOpt = false;
        
        }

        if (!unlockOpt) {
            // This method only ever clears the flag. Only setLockedByDetails sets it to true.
            invitationForm.setIsStatusUnlockEnabled(false);
        }
    }

	/**
	 * Describes who holds the lock on a locked survey. A null lock message means a user lock from
	 * LockManager: the holder's login is shown and only the holder may unlock. When the holder is
	 * the system user, a temporary label is appended. A non-null message is shown as it is, with
	 * no holder name and no unlock option.
	 */
	private void setLockedByDetails(InvitationForm invitationForm, User2 user, SurveyProxy survey) {
		String lang = user.getPreferences().getLanguage();
		String lockMsg = survey.getLockMessage();
		if (lockMsg == null) {
			User2 lockedByUser = LockManager.getInstance().getLock(survey.getLockId());
			// The holder is found by the survey's lock id, and its login is shown as the locker.
			invitationForm.setStatusLockedBy(lockedByUser.getLogin()); 
			invitationForm.setStatusLock(Utilities.getMessage("survey.status.locked", lang));

			// Only the user holding the lock may release it.
			if (lockedByUser.getUserId() == user.getUserId()) {
				invitationForm.setIsStatusUnlockEnabled(true);
				invitationForm.setIsLockedByAnotherUser(false);
			} else {
				invitationForm.setIsStatusUnlockEnabled(false);
				invitationForm.setIsLockedByAnotherUser(true);
			}

			// Example: holder login L becomes "L&nbsp;(X)", where X is the localized temporary
			// label. This replaces the plain login set above.
			if (lockedByUser.getUserId() == SystemGlobals.getSystemUser().getUserId()) {
				String temporaryLabel = Utilities.getMessage("survey.status.locked.temporary", lang);
				invitationForm.setStatusLockedBy(lockedByUser.getLogin() + "&nbsp;(" + temporaryLabel + ")");
			}
		}
		else {
			invitationForm.setStatusLock(lockMsg);
			invitationForm.setStatusLockedBy("");
			invitationForm.setIsStatusUnlockEnabled(false);
			invitationForm.setIsLockedByAnotherUser(true);
		}
	}
    
    /**
     * Releases the lock on the survey if the user may release it.
     */
    public ActionForward unlock(ActionMapping mapping, ActionForm form, HttpServletRequest request, 
        HttpServletResponse response) {    
        User2 user = ActionUtil.getUser(request);
        InvitationForm invitationForm = (InvitationForm)form;
        
        long surveyId = invitationForm.getSurveyId();
        
        // Security check
        if (!AccessControl.hasPluginFeatureAccess(user, 0)) {
            log.info(getLogStartText(user) + "does not have access to survey view feature.");
            return prepareNoAccessPage(mapping, request, response, invitationForm);
        }
        
        // The survey is loaded again so the lock state is read as it is at the time of this
        // request.
        SurveyProxy survey = SurveyManager2.getSurvey(user, surveyId);
        if (!survey.isLocked()) {
            // Someone else has already released the lock.
            // Populate and return.
            return viewInvitationDetail(mapping, invitationForm, request, response);
        }
        
        String lockMessage = survey.getLockMessage();        

        if (lockMessage != null) {
            // Locked with a message: nothing to release.
        }
        else if (ActionUtil.isLockedForUser(user, survey)) {
            // Inform user that the lock cannot be released by them.
	        ActionMessages messages = new ActionMessages();
	        // The message is saved on the request, so it appears on the detail page that this same
	        // request renders below.
	        addUserInfoMessage(messages, "status.noAccess.releaselocked.message");
	        saveMessages(request, messages);
        }
        else {
            // Mark user action in the log file
            survey.releaseLock();
            
            log.info(getLogStartText(user) + "has released lock on survey '" + survey.getSurveyName() + "' (id " + surveyId + ").");
        }
        
        // Every branch ends on the detail page, where populateDetailForm reads the lock state
        // again.
        return viewInvitationDetail(mapping, invitationForm, request, response);
    }
    
    /**
     * Picks the status image, hint text and action link for the detail page from the task status
     * string. The checks are separate ifs, so a later match overrides an earlier one: NOT
     * SCHEDULED first gets the plain image, then the stopped image and the activate link. An
     * unknown status keeps the defaults of plain image, empty text and no link.
     */
    private void populateTaskStatus(
        InvitationForm invitationForm, SurveyProxy survey, Invitation invitation) {
        // Invitation task status
        InvitationManager invitationManager = InvitationManager.getInstance();
        // The status is requested as the survey's own user, not as the request user.
        String status = invitationManager.getInvitationTaskStatus(survey.getUser(), survey, invitation);
        
        if (log.isDebugEnabled()) {
            log.debug("InvitationAction.populateInvitationFormTaskStatus() status: " + status 
                + ", invitation: " + invitation.getInvitationId() + ", survey: " + survey.getSurveyId());
        }
        
        // Screen data
        invitationForm.setStatusImage("images/big/invitations_48_48.png");
        invitationForm.setStatusText("");
        invitationForm.setStatusLink("");
        long invitationId = invitation.getInvitationId();
        
        // Style:
        // RUNNING: invitation_running_48_48
        // PENDING: invitation_pending_48_48
        // COMPLETED: invitation_complete_48_48
        // ERROR:   invitation_error_48_48
        // NOT SCHEDULED: invitations_48_48
        if ("COMPLETED".equals(status)) {
            invitationForm.setStatusImage("images/big/invitation_complete_48_48.png");
        }
        if ("ERROR".equals(status)) {
            invitationForm.setStatusImage("images/big/invitation_error_48_48.png");
        }
        if ("NOT SCHEDULED".equals(status)) {
            invitationForm.setStatusImage("images/big/invitations_48_48.png");
        }
        if ("PENDING".equals(status)) {
            invitationForm.setStatusImage("images/big/invitation_pending_48_48.png");
            invitationForm.setStatusText(
                Utilities.getMessage("invitations.clickToDeActivate", invitationForm.getUserLanguage()));
            // Example for invitation 7 of survey 3:
            // invitation.do?action=deactivateInvitation&nextScreen=detail&invitationId=7&surveyId=3.
            // The nextScreen=detail part makes deactivateInvitation return to this page.
            invitationForm.setStatusLink(
                "invitation.do?action=deactivateInvitation&nextScreen=detail&invitationId=" +
                invitationId + "&surveyId=" + survey.getSurveyId());
        }
        if ("RUNNING".equals(status)) {
            invitationForm.setStatusImage("images/big/invitation_running_48_48.png");
            // RUNNING shows its hint text with an empty link.
            invitationForm.setStatusText(Utilities.getMessage("invitations.clickToStop", invitationForm.getUserLanguage()));
            invitationForm.setStatusLink("");
        }
        if ("STOPPED".equals(status) || "NOT SCHEDULED".equals(status) || "NOT_FOUND".equals(status)) {
            invitationForm.setStatusImage("images/big/invitation_stopped_48_48.png");
            invitationForm.setStatusText(Utilities.getMessage("invitations.clickToActivate", invitationForm.getUserLanguage()));
            invitationForm.setStatusLink(
                "invitation.do?action=activateInvitation&nextScreen=detail&invitationId=" +
                invitationId + "&surveyId=" + survey.getSurveyId());
        }
    }
    
    /**
     * Stores the table that TableListGenerator builds from the survey's invitations for the
     * request user.
     */
    private void setInvitationTable(InvitationForm invitationForm, User2 user) {
        invitationForm.setInvitationTable(TableListGenerator.getInvitationList(user, invitationForm.getSurveyId()));
    }
    
    /**
     * Fills the edit form from the given invitation.
     */
    private void populateEditForm(HttpServletRequest request, InvitationForm invitationForm, User2 user, 
        SurveyProxy survey, Invitation invitation) {
        // Setup controls
        setCalendarFields(invitationForm, user, survey, invitation);
        
        // Load data into form
        invitationForm.setInvitationName(invitation.getInvitationName());
        // Dates are shown through Utilities.formatDate in the user's format. The detail page
        // instead formats directly and skips zeros.
        invitationForm.setInvitationDate(Utilities.formatDate(user, invitation.getInvitationDate()));
        invitationForm.setFromEmail(invitation.getFromEmail());
        invitationForm.setFromName(invitation.getFromName());
        invitationForm.setContentType(invitation.getContentType());

        // Messages are loaded as stored. The save path ran them through
        // HtmlEntities.unescapeMarkup before storing.
        invitationForm.setInvitationMessage(invitation.getInvitationMessage());
        invitationForm.setInvitationSubject(invitation.getInvitationSubject());
        
        invitationForm.setReminderSubject(invitation.getReminderSubject());
        invitationForm.setReminderMessage(invitation.getReminderMessage());
        invitationForm.setLastReminderSubject(invitation.getLastReminderSubject());
        invitationForm.setLastReminderMessage(invitation.getLastReminderMessage());

        invitationForm.setRemindIncompleteOn(invitation.getRemindIncompleteOn());

        // Dates
        invitationForm.setReminder1Date(Utilities.formatDate(user, invitation.getReminder1Date()));
        invitationForm.setReminder2Date(Utilities.formatDate(user, invitation.getReminder2Date()));
        invitationForm.setReminder3Date(Utilities.formatDate(user, invitation.getReminder3Date()));
        invitationForm.setReminder4Date(Utilities.formatDate(user, invitation.getReminder4Date()));
        invitationForm.setReminder5Date(Utilities.formatDate(user, invitation.getReminder5Date()));

        InvitationManager invitationManager = InvitationManager.getInstance();
        
        boolean isPosted = invitationManager.isInvitationCompleted(user, survey, invitation);
        // Disables the inputs of dates already sent, judged by the invitation's done times.
        setDateEnabledFlags(invitationForm, invitation, isPosted);
        
        // Runs after the texts are loaded from the invitation, so defaults fill only what the
        // invitation left empty. It also runs after setCalendarFields stored the custom id that
        // the default link uses.
        setDefaultReminderTexts(request, invitationForm);
        setWarningTexts(invitationForm);
        
        invitationForm.setFromEmail(invitation.getFromEmail());
        invitationForm.setFromName(invitation.getFromName());
        invitationForm.setCustomId(survey.getCustomId());
    }
    
    /**
     * Disables the date fields up to and including the last date that has already been sent.
     */
    private void setDateEnabledFlags(
        InvitationForm invitationForm, 
        Invitation invitation, 
        boolean isPosted) {
        // -1 means nothing has been sent yet. It matches no case below, so all six inputs stay
        // enabled.
        int lastDatePosted = -1;
        
        invitationForm.setInvitationDateEnabled(true);
        invitationForm.setReminder1DateEnabled(true);
        invitationForm.setReminder2DateEnabled(true);
        invitationForm.setReminder3DateEnabled(true);
        invitationForm.setReminder4DateEnabled(true);
        invitationForm.setReminder5DateEnabled(true);
        
        // Scans from index 5 down to 0 and keeps the highest index whose done time is above 0.
        for (int i = 5; 0 <= i; i--) {
            if (0 < invitation.getDoneTime(i)) {
                lastDatePosted = i;
                break;
            }
        }
        
        // The cases have no break, so the found index and every lower one are disabled. Example:
        // done times above 0 at indexes 0 and 2 give 2, so reminder 2, reminder 1 and the
        // invitation date are locked, while reminders 3 to 5 stay editable.
        switch (lastDatePosted) {
        case 5: invitationForm.setReminder5DateEnabled(false);
        case 4: invitationForm.setReminder4DateEnabled(false);
        case 3: invitationForm.setReminder3DateEnabled(false);
        case 2: invitationForm.setReminder2DateEnabled(false);
        case 1: invitationForm.setReminder1DateEnabled(false);
        case 0: invitationForm.setInvitationDateEnabled(false);
        }
    }
    
    /**
     * Sets default reminder texts where they are empty, and default last reminder texts
     * when no second reminder date is set.
     */
    private void setDefaultReminderTexts(HttpServletRequest request, InvitationForm invitationForm) {
        // Default subject and message text
        String realSurveyName = ResourceNameManager.getResourceName(3, invitationForm.getSurveyId());
        // The link uses the form's custom id, so setCalendarFields must have stored it first.
        String url = Util.getSurveyUrl(request, invitationForm.getSurveyId(), invitationForm.getCustomId())
            + "&i=" + "[ID]" 
            + "&k=" + "[KEY]" 
            + "&ro=[REOPEN]";
        
        // The reminder subject and message are each replaced only when null or empty.
        if (Utilities.isNullOrEmpty(invitationForm.getReminderSubject())) {
            invitationForm.setReminderSubject(
                Utilities.getMessage(
                    "invitation.default.reminder.subject", realSurveyName, invitationForm.getUserLanguage()));
        }
        
        if (Utilities.isNullOrEmpty(invitationForm.getReminderMessage())) {
            invitationForm.setReminderMessage(
                Utilities.getMessage("invitation.default.reminder.message", url, invitationForm.getUserLanguage()));
        }
        
        // Last reminder defaults are filled only when the form's second reminder date is empty. In
        // the edit path that field was just set from the stored invitation, so the stored date
        // decides.
        if (Utilities.isNullOrEmpty(invitationForm.getReminder2Date())) {
            if (Utilities.isNullOrEmpty(invitationForm.getLastReminderSubject())) {
                invitationForm.setLastReminderSubject(
                    Utilities.getMessage(
                        "invitation.default.lastReminder.subject", realSurveyName, invitationForm.getUserLanguage()));
            }
            
            if (Utilities.isNullOrEmpty(invitationForm.getLastReminderMessage())) {
                invitationForm.setLastReminderMessage(
                    Utilities.getMessage("invitation.default.lastReminder.message",
                        url, invitationForm.getUserLanguage()));
            }
        }
    }
    
    /**
     * Initializes the form fields used when creating a new invitation.
     * 
     * Different from the edit form, the new form has no entity to start from. All of its field are 
     * constructed from scratch.
     */
    private void populateNewForm(HttpServletRequest request, InvitationForm invitationForm, 
        User2 user, SurveyProxy survey) {
        // The calendars
        setCalendarFields(invitationForm, user, survey, null);
        
        // Default invitation and reminder texts
        setDefaultInvitationTexts(request, invitationForm);
        
        // Set date to one hour from now.
        long oneHour = 3600 * 1000;
        // Example: if TimeUtil.getLongTime() returns N, the field shows N + 3,600,000 ms in the
        // user's date format.
        invitationForm.setInvitationDate(Utilities.getDateFormat(user).format(new Date(TimeUtil.getLongTime() + oneHour)));
        
        setWarningTexts(invitationForm);
        
        // Load the FROM email from the survey attributes, else the user's email and name
        String email = survey.getAttribute("fromEmailAddress");
        String name = survey.getAttribute("fromEmailName");
        
        // The fallback replaces both values. If the survey has no sender e-mail, any sender name
        // in the survey is ignored and the user's own name goes with the user's e-mail.
        if (Utilities.isNullOrEmpty(email)) {
            email = user.getPreferences().getEmail();
            name  = user.getUserName();
        }
        
        invitationForm.setFromEmail(email);
        invitationForm.setFromName(name);
        invitationForm.setCustomId(survey.getCustomId());
    }
    
    /**
     * Prepares the date pickers. It sets a display pattern and a calendar format from the user's
     * date format, the survey's custom id for links, and the millisecond value of each invitation
     * date above zero. With a null invitation, only the format fields and the custom id are set.
     */
    private void setCalendarFields(
        InvitationForm form, User2 user, SurveyProxy survey, Invitation invitation) {
        SimpleDateFormat format = Utilities.getDateFormat(user);
        // Example: a localized pattern dd.MM.yyyy becomes DD.MM.YYYY.
        form.setDatePattern(format.toLocalizedPattern().toUpperCase());
        form.setCalendarDateFormat(
            CalendarDateConverter.toCalendarFormat(format.toPattern()));
        
        // Used in rendering link
        form.setCustomId(survey.getCustomId());
        
        // Set the local time of each date
        Calendar c = format.getCalendar();
        // Each set-then-get on the calendar yields the same instant, so the stored values equal
        // the invitation's own millisecond dates.
        if (invitation != null) {
            if (invitation.getInvitationDate() > 0) {
                c.setTimeInMillis(invitation.getInvitationDate());
                form.setLocalInvDateMillisec(c.getTimeInMillis());
            }
            if (invitation.getReminder1Date() > 0) {
                c.setTimeInMillis(invitation.getReminder1Date());
                form.setLocalRem1DateMillisec(c.getTimeInMillis());
            }
            if (invitation.getReminder2Date() > 0) {
                c.setTimeInMillis(invitation.getReminder2Date());
                form.setLocalRem2DateMillisec(c.getTimeInMillis());
            }
            if (invitation.getReminder3Date() > 0) {
                c.setTimeInMillis(invitation.getReminder3Date());
                form.setLocalRem3DateMillisec(c.getTimeInMillis());
            }
            if (invitation.getReminder4Date() > 0) {
                c.setTimeInMillis(invitation.getReminder4Date());
                form.setLocalRem4DateMillisec(c.getTimeInMillis());
            }
            if (invitation.getReminder5Date() > 0) {
                c.setTimeInMillis(invitation.getReminder5Date());
                form.setLocalRem5DateMillisec(c.getTimeInMillis());
            }
        }
    }
    
    /**
     * Loads the localized warning and continue texts in the user's language. Every path that shows
     * the add or edit page calls it, including the re-display after a validation error.
     */
    private void setWarningTexts(InvitationForm form) { 
        form.setWarningInvitationText(
            Utilities.getMessage("invitation.warning.invitationText", form.getUserLanguage()));
        form.setWarningReminderText(Utilities.getMessage("invitation.warning.reminderText", form.getUserLanguage()));
        form.setWarningLastReminderText(Utilities.getMessage("invitation.warning.lastReminderText", form.getUserLanguage()));
        form.setWarningContinue1(Utilities.getMessage("invitation.warning.continue1", form.getUserLanguage()));
        form.setWarningContinue2(Utilities.getMessage("invitation.warning.continue2", form.getUserLanguage()));
    }
    
    /**
     * Sets the default invitation, reminder and last reminder texts for a new invitation.
     */
    private void setDefaultInvitationTexts(HttpServletRequest request, InvitationForm form) {
        // Default subject and message text
        String realSurveyName = ResourceNameManager.getResourceName(3, form.getSurveyId());
        form.setInvitationSubject(
            Utilities.getMessage("invitation.default.subject", realSurveyName, form.getUserLanguage()));
        // The link is built from the form's custom id, which setCalendarFields stored just before
        // in populateNewForm.
        String surveyURL = Util.getSurveyUrl(request, form.getSurveyId(), form.getCustomId())
            + "&i=" + "[ID]" 
            + "&k=" + "[KEY]" 
            + "&ro=[REOPEN]";
        
        // Unlike setDefaultReminderTexts, this overwrites all six texts without checking for
        // existing values.
        form.setInvitationMessage(
            Utilities.getMessage("invitation.default.message", surveyURL, form.getUserLanguage()));
        form.setReminderSubject(
            Utilities.getMessage("invitation.default.reminder.subject", realSurveyName, form.getUserLanguage()));
        form.setReminderMessage(
            Utilities.getMessage("invitation.default.reminder.message", surveyURL, form.getUserLanguage()));
        form.setLastReminderSubject(
            Utilities.getMessage("invitation.default.lastReminder.subject", realSurveyName, form.getUserLanguage()));
        form.setLastReminderMessage(
            Utilities.getMessage("invitation.default.lastReminder.message", surveyURL, form.getUserLanguage()));
    }
    
    /**
     * Validates the form fields required in the given mode.
     * 
     * @param form the invitation form
     * @param user the current user
     * @param mode the screen mode
     * @param invitation the edited invitation, or null when adding
     */
    private ActionMessages validateForm(InvitationForm form, User2 user, int mode, Invitation invitation) {
        ActionMessages errors = new ActionMessages();
        String lang = form.getUserLanguage();
        
        // Add and edit share validateRequiredFields. Send-reminders mode checks only the sender
        // and reminder texts. Any other mode returns an empty set.
        switch (mode) {
        case EDIT_MODE:
            // Intentional fall-through 
        case ADD_MODE:
            validateRequiredFields(form, user, errors, invitation, lang);
            break;
        case SEND_REMINDERS_MODE:
            // An empty address and a malformed one give the same message key on the e-mail field.
            if (Utilities.isNullOrEmpty(form.getFromEmail()))
                addFieldError(errors, "global.error.invalidEmail", FROM_EMAIL_FIELD);
            else if (!Utilities.isValidEmail(form.getFromEmail()))
                addFieldError(errors, "global.error.invalidEmail", FROM_EMAIL_FIELD);
            if (Utilities.isNullOrEmpty(form.getFromName()))
                addFieldError(errors, "global.error.invalidEmail", FROM_NAME_FIELD);
            if (Utilities.isNullOrEmpty(form.getReminderSubject()))
                addFieldError(errors, "global.error.invalidEmail", REMINDER_SUBJECT_FIELD);
            if (Utilities.isNullOrEmpty(form.getReminderMessage()))
                addFieldError(errors, "global.error.invalidEmail", REMINDER_MESSAGE_FIELD);
            break;
        default:
        }
        
        return errors;
    }
    
    /**
     * Adds field errors for the add and edit inputs: the name, sender, a valid sender e-mail, the
     * six dates and their order, and the invitation texts. It also requires reminder texts when a
     * first reminder exists and pairs the last reminder texts. Dates whose input is disabled come
     * from the invitation, so with a null invitation every date must be enabled.
     */
    private void validateRequiredFields(
        InvitationForm form, User2 user, ActionMessages errors, Invitation invitation, String lang) {
        if (Utilities.isNullOrEmpty(form.getInvitationName())) {
            addFieldErrorKeyParam(errors, "global.error.requiredInput", "invitation.name",
                INVITATION_NAME_FIELD, lang);
        }
        if (Utilities.isNullOrEmpty(form.getFromName())) {
            addFieldErrorKeyParam(errors, "global.error.requiredInput", "invitation.fromName",
                FROM_NAME_FIELD, lang);
        }
        if (Utilities.isNullOrEmpty(form.getFromEmail())) {
            addFieldErrorKeyParam(errors, "global.error.requiredInput", "invitation.fromEmail",
                FROM_EMAIL_FIELD, lang);
        } else {
            if (!Utilities.isValidEmail(form.getFromEmail())) {
                addFieldError(errors, "global.error.invalidEmail", FROM_EMAIL_FIELD);
            }
        }
        
        // Disabled dates are taken from the invitation
        long invDate = 0;
        if (form.getInvitationDateEnabled())
            invDate = Utilities.parseDate(user, form.getInvitationDate());
        else invDate = invitation.getInvitationDate();
        
        long rem1 = 0;
        if (form.getReminder1DateEnabled())
            rem1 = Utilities.parseDate(user, form.getReminder1Date());
        else rem1 = invitation.getReminder1Date();
        
        long rem2 = 0;
        if (form.getReminder2DateEnabled())
            rem2 = Utilities.parseDate(user, form.getReminder2Date());
        else rem2 = invitation.getReminder2Date();
        
        long rem3 = 0;
        if (form.getReminder3DateEnabled())
            rem3 = Utilities.parseDate(user, form.getReminder3Date());
        else rem3 = invitation.getReminder3Date();
        
        long rem4 = 0;
        if (form.getReminder4DateEnabled())
            rem4 = Utilities.parseDate(user, form.getReminder4Date());
        else rem4 = invitation.getReminder4Date();
        
        long rem5 = 0;
        if (form.getReminder5DateEnabled())
            rem5 = Utilities.parseDate(user, form.getReminder5Date());
        else rem5 = invitation.getReminder5Date();
        
        boolean ok = false;
        
        ok = true;
        // A negative parse result is reported as a bad format and suppresses the missing-date
        // error. Zero on an enabled invitation date is reported as missing. Reminders may be zero,
        // meaning unset.
        if (invDate < 0 && form.getInvitationDateEnabled()) {
            addFieldError(errors, "global.error.invalidDateFormat", INVITATION_DATE_FIELD);
            ok = false;
        }
        if (ok && invDate == 0 && form.getInvitationDateEnabled()) {
            addFieldErrorKeyParam(errors, "global.error.requiredInput", "invitation.sendDate",
                INVITATION_DATE_FIELD, lang);
        }
        ok = true;
        if (rem1 < 0 && form.getReminder1DateEnabled()) {
            addFieldError(errors, "global.error.invalidDateFormat", REMINDER1_DATE_FIELD);
            ok = false;
        }
        
        ok = true;
        if (rem2 < 0 && form.getReminder2DateEnabled()) {
            addFieldError(errors, "global.error.invalidDateFormat", REMINDER2_DATE_FIELD);
            ok = false;
        }
        
        ok = true;
        if (rem3 < 0 && form.getReminder3DateEnabled()) {
            addFieldError(errors, "global.error.invalidDateFormat", REMINDER3_DATE_FIELD);
            ok = false;
        }
        
        ok = true;
        if (rem4 < 0 && form.getReminder4DateEnabled()) {
            addFieldError(errors, "global.error.invalidDateFormat", REMINDER4_DATE_FIELD);
            ok = false;
        }
        
        ok = true;
        if (rem5 < 0 && form.getReminder5DateEnabled()) {
            addFieldError(errors, "global.error.invalidDateFormat", REMINDER5_DATE_FIELD);
            ok = false;
        }
        
        // Expect this sorting: invitation date, then rem1 -> rem5
        ok = true;
        // Each set reminder is compared with the one before it. Example: invitation date 1,000 and
        // rem1 500 flag reminder 1, and rem2 400 is then below rem1 and flagged too. From reminder
        // 2 on, the first flag stops later comparisons, so rem3 300 adds no third error. A zero
        // predecessor never causes an error.
        if (rem1 > 0) {
            if (rem1 < invDate) {
                addFieldError(errors, "invitation.error.reminderDateOrder", REMINDER1_DATE_FIELD);
            }
            ok = true;
        }
        if (rem2 > 0) {
            if (rem2 < rem1 && ok) {
                addFieldError(errors, "invitation.error.reminderDateOrder", REMINDER2_DATE_FIELD);
                ok = false;
            }
        }
        if (rem3 > 0) {
            if (rem3 < rem2 && ok) {
                addFieldError(errors, "invitation.error.reminderDateOrder", REMINDER3_DATE_FIELD);
                ok = false;
            }
        }
        if (rem4 > 0) {
            if (rem4 < rem3 && ok) {
                addFieldError(errors, "invitation.error.reminderDateOrder", REMINDER4_DATE_FIELD);
                ok = false;
            }
        }
        if (rem5 > 0) {
            if (rem5 < rem4 && ok) {
                addFieldError(errors, "invitation.error.reminderDateOrder", REMINDER5_DATE_FIELD);
            }
        }

        // The invitation subject and message are always required for add and edit, whatever dates
        // are set.
        if (Utilities.isNullOrEmpty(form.getInvitationSubject())) {
            addFieldErrorKeyParam(errors, "global.error.requiredInput", "invitation.subject",
                INVITATION_SUBJECT_FIELD, lang);
        }
        if (Utilities.isNullOrEmpty(form.getInvitationMessage())) {
            addFieldErrorKeyParam(errors, "global.error.requiredInput", "invitation.message",
                INVITATION_MESSAGE_FIELD, lang);
        }
        // Reminder texts are required only when a first reminder date is set.
        if (0 < rem1) {
            if (Utilities.isNullOrEmpty(form.getReminderSubject())) {
                addFieldErrorKeyParam(errors, "global.error.requiredInput", "invitation.reminder.subject",
                    REMINDER_SUBJECT_FIELD, lang);
            }
            if (Utilities.isNullOrEmpty(form.getReminderMessage())) {
                addFieldErrorKeyParam(errors, "global.error.requiredInput", "invitation.reminder.message",
                    REMINDER_MESSAGE_FIELD, lang);
            }
        }
        
        // Last reminder subject and message must be given together.
        if (!Utilities.isNullOrEmpty(form.getLastReminderSubject())) {
            if (Utilities.isNullOrEmpty(form.getLastReminderMessage())) {
                addFieldErrorKeyParam(errors, "global.error.requiredInput", "invitation.lastReminder.message",
                    LAST_REMINDER_MESSAGE_FIELD, lang);
            }
        }
        if (!Utilities.isNullOrEmpty(form.getLastReminderMessage())) {
            if (Utilities.isNullOrEmpty(form.getLastReminderSubject())) {
                addFieldErrorKeyParam(errors, "global.error.requiredInput", "invitation.lastReminder.subject",
                    LAST_REMINDER_SUBJECT_FIELD, lang);
            }
        }
    }
    
    /**
     * Returns the stored date when a task is running and the stored date is the one the task sends
     * at, otherwise the posted date. Example: running, stored 5,000, send date 5,000 and posted
     * 9,000 gives 5,000. Not running gives 9,000, and a posted 0 is returned as it is.
     */
    private long chooseReminderDate(boolean isRunning, long newDate, long oldDate, long sendDate) {
        // If invitation is running, don't allow its send date to be changed
        if (isRunning && oldDate == sendDate) {
            ActionMessages messages = new ActionMessages();
            addMessage(messages, "systemWarnings", "invitation.running.canNotChangeDate",
                null);
            return oldDate;
        }
        return newDate;
    }
    
    /**
     * Shared by the view methods to load the invitation named by the form's invitation id through
     * InvitationManager.
     */
    private Invitation loadInvitation(User2 user, InvitationForm invitationForm) {
        InvitationManager invitationManager = InvitationManager.getInstance();
        return invitationManager.getInvitation(user, invitationForm.getInvitationId());
    }
    
    /**
     * Builds a bread-crumb menu representing the current navigation location in terms of
     * surveys and their invitations.
     */
    private static MenuList buildBreadcrumbs(ActionMapping mapping, User2 user, 
        SurveyProxy survey, Invitation invitation) {
        // Build breadcrumbs
        MenuList crumbs = Crumbs.getCrumbs(mapping, user, survey.getSurveyId(), 
        2, 12);

        // Invitation node
        String iconStyle = "images/small/invitations_11_11.png";
        String label = invitation.getInvitationName();
        // The invitation_do forward supplies the base path of the crumb link.
        ActionForward forward = mapping.findForward("invitation_do");
        StringBuffer url = new StringBuffer(forward.getPath());
        // The boolean is true for the first parameter and false for the rest. The result is the
        // detail-view link for this invitation and survey.
        Util.addUrlParameter(url, "action", "viewInvitationDetail", true);
        Util.addUrlParameter(url, "invitationId", invitation.getInvitationId() + "", false);
        Util.addUrlParameter(url, "surveyId", survey.getSurveyId() + "", false);
        
        MenuListItem inviterItem = new MenuListItem(iconStyle, label, url.toString());
        // The invitation node is appended after the survey crumbs that Crumbs.getCrumbs starts the
        // list with, so it is the last crumb.
        crumbs.add(inviterItem);
        
        return crumbs;
    }
    
    /**
     * Redirects to the invitation detail screen with a saved confirmation.
     * 
     * @param mapping ActionMapping of current request
     * @param request HTTP request
     * @param form InvitationForm of current request
     * @return Forward
     */
    private ActionRedirect redirectAfterSave(ActionMapping mapping, HttpServletRequest request, InvitationForm form) {
        // Both ids go into the URL so the detail page can load the invitation after the redirect.
        String url = Util.createUrl(mapping, "invitation_do",
                new String[][] {
                    {"action", "viewInvitationDetail"},
                    {"surveyId", "" + form.getSurveyId() },
                    {"invitationId", form.getInvitationId() + ""}
                });
        // The same invitation.confirm key ends adding and editing here, and copying, renaming,
        // deleting and sending reminders in redirectToList.
        return prepareConfirmSavedRedirect(mapping, request, url, "invitation.confirm");
    }
    
    /**
     * Redirects to the invitation list with a saved confirmation.
     * 
     * @see InvitationAction#redirectAfterSave
     */
    private ActionRedirect redirectToList (ActionMapping mapping, HttpServletRequest request, InvitationForm form) {
        // Only the survey id is needed, because setInvitationTable builds the list from it.
        String url = Util.createUrl(mapping, "invitation_do",
            new String[][] {
                {"action", "viewListInvitations"},
                {"surveyId", "" + form.getSurveyId() }
            });
        return prepareConfirmSavedRedirect(mapping, request, url, "invitation.confirm");
    }
}
