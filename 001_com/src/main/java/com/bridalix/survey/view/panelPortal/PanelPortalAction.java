/*
 * Runs the panel portal for panelists as a Struts action: sign-up and invitation confirmation,
 * login and logout, account and profile editing, unsubscribe, profile deletion and password reset.
 * execute screens every request first. It refuses panels for which isPending is false. For any
 * action outside the public set, it copies the logged-in panelist id from the session into the
 * form before handing over to the superclass. Panelist data is a SurveyInfo loaded and saved
 * through the SurveyEventListener singleton, and panel settings come from SignupSurveyManager.
 * recordLogin stores a login under one session key, which restoreLoggedInPanelist reads and
 * logoutPanelist removes.
 */
package com.bridalix.survey.view.panelPortal;

import app.notify.Panel;
import app.notify.Record;
import app.notify.ResponseList;
import app.notify.SignupSurveyManager;
import app.notify.SurveyEventListener;
import app.notify.SurveyInfo;

import data.DataException;

import com.bridalix.survey.business.BusinessException;
import com.bridalix.survey.business.RespondentManager;
import com.bridalix.survey.business.Survey;
import com.bridalix.survey.business.SurveyException;
import com.bridalix.survey.business.SurveyManager;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.User;
import com.bridalix.survey.business.UserManager;
import com.bridalix.survey.util.HashUtil;
import com.bridalix.survey.util.MailSendException;
import com.bridalix.survey.util.MailSender;
import com.bridalix.survey.util.RandomTextGenerator;
import com.bridalix.survey.util.SurveyMimeMessage;
import com.bridalix.survey.util.SystemClock;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.admin.AdminTableBuilder;
import com.bridalix.survey.view.admin.AdminViewUtils;
import com.bridalix.survey.view.util.Util;

import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessages;

/**
 * Extends PanelPortalAction2, whose execute runs only after the checks in the execute override
 * below have passed.
 */
public class PanelPortalAction extends PanelPortalAction2 {

    private static final String VIEW_LOGIN = "panelPortalLogin";
    
    private static final String NEW_PANELIST_FORWARD = 
            "newPanelist";

    private static final String PANELIST_SURVEYS_FORWARD =  
            "panelistSurveys";

    private static final String PANEL_ACCOUNT_FORWARD = 
            "panelistAccount";

    private static final String PANEL_PROFILE_FORWARD = 
            "panelistProfile";

    private static final String PANEL_PORTAL_INFO_FORWARD = 
            "panelPortalInfo";

    private static final String PANEL_PORTAL_CONFIRM_FORWARD = 
            "panelPortalConfirm";

    private static final String FORGOT_PASSWORD_FORWARD = 
            "forgotPassword";

    /**
     * Length of the random password that sendPassword generates; only its digest is stored, and
     * the clear text is sent once in the mail body.
     */
    private static final int PASSWORD_LENGTH = 
            8;
    
    @Override
    public ActionForward unspecified(ActionMapping mapping, ActionForm form, 
                                     HttpServletRequest request, 
                                     HttpServletResponse response) 
                                              throws Exception {
        // Requests that name no action method end on the login view with no messages.
        return viewLogin(mapping, form, request, response); 
    }
    
    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, 
                                 HttpServletRequest request, 
                                 HttpServletResponse response) 
    throws Exception
    
    {
        PanelPortalForm panelForm = (PanelPortalForm)form;
        long panelId              = panelForm.getPanelId();
        ActionMessages errors     = new ActionMessages();
        
        // This check runs for every action, public or not, so login and sign-up are refused as
        // well when isPending reports false. The form then hides the new-panelist link, and the
        // request goes to the same forward that viewLogin uses, carrying one message.
        if (! SignupSurveyManager.getInstance().isPending(panelId)){
            panelForm.setHideNewPanelistLink(true);
            
            addMessage(errors, I.I_2.I(481490), null);
            
            return forwardWithMessages(mapping, request, I.I_2.I(481473), errors, null);
        }
        
        // Public actions (see isPublicAction) skip the session check. Every other action needs a
        // positive panelist id in the session, which restoreLoggedInPanelist copies into the
        // form's pid; without one, the request falls back to the login view.
        if (!isPublicAction(panelForm.getAction())){
            
            if (!restoreLoggedInPanelist(panelForm, request))
                
                return viewLogin(mapping, panelForm, request, response);
            
            // Logged-in panelist
            
            else {
                
                long pid         = panelForm.getPid();
                SurveyInfo info = 
                        SurveyEventListener.getInstance().loadSurvey(pid);
                
                // A pid whose SurveyInfo can no longer be loaded is handled like a missing login.
                if (info == null)
                    
                    return viewLogin(mapping, panelForm, request, response);
                
                // The form gets the display name and the unsubscribed flag, which is true only for
                // STATE_CLOSED. Both are set before the superclass runs, so every handler for a
                // logged-in panelist sees them.
                panelForm.setName(info.getCode());
                panelForm.setIsUnsubscribed(info.getStatus() == 
                                            SurveyInfo.STATE_CLOSED);
            }
        }
        
        // Reached only when the panel passed isPending and, for non-public actions, a panelist was
        // restored and loaded.
        return super.execute(mapping, form, request, response);
        
    }
    
    public ActionForward viewLogin(ActionMapping mapping, ActionForm form, 
            HttpServletRequest request, 
            HttpServletResponse response) throws Exception
    
    {
        PanelPortalForm panelForm = (PanelPortalForm) form;
        
        panelForm.setPanelId(panelForm.getPanelId());
        
        // Forwards with no messages. The same forward is the target for failures in execute,
        // loginPanelist, confirmPanelist and confirmEmailChange.
        return forwardWithMessages(mapping, request, I.I_2.I(481473), null, null);
    }
    
    public ActionForward viewNewPanelist(ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response)
    throws Exception

    {
        PanelPortalForm panelForm = (PanelPortalForm) form;

        long panelId              = panelForm.getPanelId();
        
        panelForm.setPanelId(panelId);
        
        if (log.isInfoEnabled()){
            log.info(I.I_2.I(482613) + panelId); 
        }
        
        // Shows the sign-up page; newPanelist returns to this same forward when validation or
        // sendInvite fails.
        return forwardWithMessages(mapping, request, I.I_2.I(480979), null, null);
    }
    
    /**
     * Get the completed and incompleted surveys of the panelist and display them 
     * on the panel portal page 
     */
    public ActionForward viewPanelistPortal(ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response)
    throws Exception
    
    {
        PanelPortalForm panelForm = (PanelPortalForm)form;
        long panelId              = panelForm.getPanelId();
        long pid                  = panelForm.getPid();
        SurveyInfo info  = 
                SurveyEventListener.getInstance().loadSurvey(pid);
        Panel panel                  = 
                SignupSurveyManager.getInstance().getSurvey(panelId);
        
        // checkProfileStatus builds the status notices from the panelist info and the panel's
        // parent survey id and enabled flag. The panel is used without a null check, so getSurvey
        // must return a panel for the form's panelId.
        ActionMessages statusMessages = 
                checkProfileStatus(info, panel.getParentId(), 
                                   panel.isEnabled());
        
        ResponseList responseList     = 
                SurveyEventListener.getInstance().loadRecord(pid);
        
        // Both tables are built from one loaded ResponseList with the same owner and info. Only
        // the last argument differs: 0 feeds the incomplete list and 1 the completed list.
        panelForm.setSurveyListIncompleted
                (AdminTableBuilder
                                    .buildResponseTable
                                            (request, 
                                             PanelPortalUtil
                                                         .getPanelOwner(panelId), 
                                             info, 
                                             responseList, 
                                             0));
        
        panelForm.setSurveyListCompleted
                (AdminTableBuilder
                                  .buildResponseTable
                                          (request, 
                                           PanelPortalUtil
                                                       .getPanelOwner(panelId), 
                                           info, 
                                           responseList, 
                                           1));
        
        if (log.isInfoEnabled()){
            log.info(I.I_2.I(481232) + pid + 
                     I.I_2.I(482561) + panelId);
        }
        
        // The status notices travel with the forward, so the portal page shows them above the two
        // tables.
        return forwardWithMessages(mapping, request, I.I_2.I(482597), statusMessages, null);
    }
    
    /**
     * Display Edit Account Settings for user with pid.
     */
    public ActionForward viewEditAccountSettings(ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response)
    throws Exception
    
    {
        PanelPortalForm panelForm = (PanelPortalForm)form;
        long pid                  = panelForm.getPid();
        
        SurveyInfo info  = 
            SurveyEventListener.getInstance().loadSurvey(pid);
        
        // Login is prefilled from the stored label, and both name fields from the code. newName is
        // the field that editAccountSettings later saves, while name keeps the current value.
        panelForm.setLogin(info.getLabel());
        panelForm.setName(info.getCode());
        panelForm.setNewName(info.getCode());
        
        // A non-empty host value is shown as the requested email; when it is null or empty, the
        // form's existing value is left untouched.
        String requestedEmail         = info.getHost();
        
        if (!Utilities.isNullOrEmpty(requestedEmail)){
            
            panelForm.setRequestedEmail(requestedEmail);
        }
        
        if (log.isInfoEnabled()){
            log.info(I.I_2.I(481232) + pid +
                    I.I_2.I(482529));
        }
        
        // Forwards directly without forwardWithMessages; editAccountSettings returns to this same
        // forward when validation fails or the new login is taken.
        return mapping.findForward(I.I_2.I(481747));
    }
    
    /**
     * Display Edit Profile Page for user with a pid.
     */
    public ActionForward viewEditProfile(ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response)
    throws Exception
    
    {
        PanelPortalForm panelForm = (PanelPortalForm)form;
        long panelId              = panelForm.getPanelId();
        long pid                  = panelForm.getPid();
        Panel panel                  = 
                SignupSurveyManager.getInstance().getSurvey(panelId);
        // findBlockingKey returns a message key when the panel has no parent survey, is disabled,
        // or its survey cannot be loaded as the guest user. In those cases the info page shows
        // that key instead of the profile form.
        String messageKey            = findBlockingKey(panel);
        
        if (messageKey != null){
            panelForm.setConfirmMessageKey(messageKey);
            
            return mapping.findForward(I.I_2.I(481857));
        }
        
        // Loaded as the guest user; findBlockingKey has just done the same lookup and returned
        // null, so this survey resolves at this point.
        Survey survey = 
                SurveyManager.getSurvey(SystemGlobals.getGuestUser(), 
                                        panel.getParentId());
        
        // ensureValidDate and then stop are applied to the survey before its session id and alias
        // are copied into the form.
        prepareProfileSurvey(survey);
        
        SurveyEventListener.getInstance().computeLayoutId(pid);
        
        SurveyInfo info = 
                SurveyEventListener.getInstance().loadSurvey(pid);
        
        // Four values go to the form: the survey's session id and alias, and from the panelist
        // info the owner id and the email, the latter stored as the profile ticket.
        panelForm.setProfileSurveyId(survey.getSessionId());
        panelForm.setProfileKey(survey.getSessionAlias());
        panelForm.setProfilePanelistId(info.getOwnerId());
        panelForm.setProfileTicket(info.getEmail());
        
        if (log.isInfoEnabled()){
            log.info(I.I_2.I(481232) + pid +
                    I.I_2.I(482481));
        }
        
        return mapping.findForward(I.I_2.I(482513));
    }
    
    public ActionForward previewProfileForm(ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response)
    throws Exception
    
    {
        // This method does its own admin check because execute performs no panelist check for
        // actions isPublicAction accepts. Without an admin login, the current servlet path and
        // query string are stored on the request as the return address, and the request goes to
        // the admin login forward.
        if (!AdminViewUtils.isLoggedIn(request.getSession())){
            
            request.setAttribute(I.I_2.I(466114), 
                                 request.getServletPath() + I.I_2.I(1722) + 
                                         request.getQueryString());
            
            return mapping.findForward(I.I_2.I(465475));
        }
        
        User user                    =  
                AdminViewUtils.getCurrentUser(request);
        // loadOrCreate yields the current admin's panel; its update time is used only in the log
        // line below.
        Panel panel                  = 
                SignupSurveyManager.getInstance().loadOrCreate(user);
        long signUpSurveyUpdatedAt   = panel.getUpdatedAt();
        String message               = null;
        
        // The two conditions exclude each other. A parent id of 0 or less picks one message, and a
        // positive parent id on a disabled panel picks the other. Either way the admin is
        // redirected with four parameter pairs instead of seeing a preview.
        if (panel.getParentId() <= 0)
            
            message = I.I_2.I(482318);

        if (panel.getParentId() > 0 && !panel.isEnabled())
            
            message = I.I_2.I(482361);
        
        if (message != null){
            
            String[][] messages = {
            {I.I_2.I(407653), I.I_2.I(71044)}, 
            {I.I_2.I(482401), message},
            
            {I.I_2.I(407617), I.I_2.I(407629)},
            {I.I_2.I(386316), I.I_2.I(71044)}
            };
            
            return redirectToAction(mapping, request, I.I_2.I(407642), messages);
        }
        
        log.info(I.I_2.I(76390) + user.getLogin() +
                I.I_2.I(-1354) + user.getUserId() + 
                I.I_2.I(482419) + signUpSurveyUpdatedAt);
        
        // Here the survey is fetched as the admin user rather than the guest. createTicket makes a
        // fresh respondent ticket for it, and isPreview is set to true only on this path.
        Survey survey           = 
                SurveyManager.getSurvey(user, panel.getParentId());
        
        String ticket           = 
                RespondentManager.createTicket(survey);
        
        PanelPortalForm panelForm = (PanelPortalForm) form;
        
        panelForm.setProfileTicket(ticket);
        panelForm.setProfileSurveyId(survey.getSessionId());
        panelForm.setIsPreview(true);
        
        return mapping.findForward(I.I_2.I(482458));
    }
    
    public ActionForward viewProfileChanged(ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response)
    throws Exception
    
    {
        ActionMessages messages = new ActionMessages();
        
        // The notice is saved on the request before delegating, so it is present whichever forward
        // viewEditProfile picks.
        addMessage(messages, I.I_2.I(482274), null);
        
        saveMessages(request, messages);
        
        return viewEditProfile(mapping, form, request, response);
    }
    
    public ActionForward viewConfirm(ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response)
    throws Exception
    
    {
        // Plain forward to the confirmation page. viewConfirmUnsubscribe, viewLogout and
        // viewDeleteProfile reach the same page after setting its message key and the form's
        // action.
        return mapping.findForward(I.I_2.I(482041));
    }
    
    public ActionForward viewInfo(ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response)
    throws Exception
    
    {
        // Plain forward to the info page. viewProfileSaved, a blocked viewEditProfile and
        // editAccountSettings after a login change use the same forward.
        return mapping.findForward(I.I_2.I(481857));
    }
    
    public ActionForward viewProfileSaved(ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response)
    throws Exception
    
    {
        PanelPortalForm panelForm = (PanelPortalForm) form;
        
        // confirmOkOn and the message key are set on the form before forwarding, since the info
        // page reads both from it.
        panelForm.setConfirmOkOn(true);
        panelForm
                .setConfirmMessageKey(I.I_2
                .I(482242));
        
        return mapping.findForward(I.I_2.I(481857));
    }
    
    public ActionForward viewConfirmUnsubscribe(ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response)
    throws Exception
    
    {
        PanelPortalForm panelForm       = (PanelPortalForm)form;
        SurveyInfo        info  = 
                    SurveyEventListener.getInstance().loadSurvey(panelForm.getPid());
        
        // The default key is replaced when the panelist is already STATE_CLOSED. This matches
        // unsubscribePanelist, which reopens a closed panelist and closes an open one.
        String messageKey                    = 
                I.I_2.I(482128);
        
        if (info.getStatus() == SurveyInfo.STATE_CLOSED){
            
            messageKey = I.I_2.I(482159);
        }
        
        panelForm.setConfirmMessageKey(messageKey);
        // The form's action is set before forwarding; viewLogout and viewDeleteProfile follow the
        // same pattern with their own key and action value.
        panelForm.setAction(I.I_2.I(482190));
        
        if (log.isInfoEnabled()){
            log.info(I.I_2.I(481232) + panelForm.getPid() + 
                    I.I_2.I(482210));
        }
        
        return mapping.findForward(I.I_2.I(482041));
    }
    
    public ActionForward viewLogout(ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response)
    throws Exception
    
    {
        PanelPortalForm panelForm = (PanelPortalForm)form;
        
        panelForm.setConfirmMessageKey(I.I_2.I(482060));
        panelForm.setAction(I.I_2.I(482086));
        
        if (log.isInfoEnabled()){
            log.info(I.I_2.I(481232) + panelForm.getPid() + 
                    I.I_2.I(482101));
        }
        
        return mapping.findForward(I.I_2.I(482041));
    }
    
    public ActionForward viewDeleteProfile(ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response)
    throws Exception
    
    {
        PanelPortalForm panelForm = (PanelPortalForm) form;
        
        panelForm.setConfirmMessageKey(I.I_2.I(481959));
        panelForm.setAction(I.I_2.I(481992));
        
        if (log.isInfoEnabled()){
            log.info(I.I_2.I(481232) + panelForm.getPid() + 
                    I.I_2.I(482006));
        }
        
        return mapping.findForward(I.I_2.I(482041));
    }
    
    public ActionForward viewForgotPassword(ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response)
    throws Exception
    
    {
        PanelPortalForm panelForm = (PanelPortalForm) form;
        
        if (log.isInfoEnabled()){
            log.info(I.I_2.I(481905) + panelForm.getPanelId());
        }
        
        // sendPassword returns to this same forward when no panelist matches the login.
        return mapping.findForward(I.I_2.I(481110));
    }
    
    public ActionForward editAccountSettings(ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response)
    throws Exception
    
    {
        PanelPortalForm panelForm          = (PanelPortalForm)form;
        long panelId              = panelForm.getPanelId();
        long pid                  = panelForm.getPid();
        // Validation runs before anything is loaded; any message sends the user back to the
        // account-settings forward with the values as typed.
        ActionMessages messages   = validateAccountSettings(panelForm);
        
        if ((messages != null) && (messages.size() > 0)){
            return forwardWithMessages(mapping, request, I.I_2.I(481747), null, messages);
        }
        
        SurveyInfo info  = 
                SurveyEventListener.getInstance().loadSurvey(pid);
        String oldLogin              = info.getLabel();
        // Only the typed login is normalized before it is compared with the stored label.
        // emailChanged drives both the availability check below and the confirmation mail.
        String newLogin              = Utilities.normalize(panelForm.getLogin());
        boolean emailChanged         = !Utilities.isSameValue(oldLogin, newLogin);
        
        //confirm that email is available
        if (emailChanged &&
                !SurveyEventListener.getInstance().isNameAvailable(newLogin, panelId)){
            
            addPropertyMessage(messages, I.I_2.I(481763), 
                        I.I_2.I(480558), null);
            
            return forwardWithMessages(mapping, request, I.I_2.I(481747), null, messages);
        }
        
        // Store a new password if one was given
        String password = panelForm.getPassword();
        
        // An empty password keeps the stored digest. A non-empty one replaces it with
        // HashUtil.computeDigest, so the clear text is not written to info.
        if (!Utilities.isNullOrEmpty(password)){
            
            info.setUrl(HashUtil.computeDigest(password));
        }
        
        // The name is saved at once, but the new login is not written to info here; it is only
        // passed to sendMessage below.
        info.setCode(Utilities.normalize(panelForm.getNewName()));
        
        SurveyEventListener.getInstance().saveSurvey(info);
        
        if (log.isInfoEnabled()){
            log.info(I.I_2.I(481232) + panelForm.getPid() + 
                    I.I_2.I(481796));
        }
        
        // When the login changed, a mail is sent in the resolved language with a confirm URL
        // carrying panelId and pid, plus the portal URL. The user then lands on the info page with
        // a localized notice built from the new login, instead of the redirect below.
        if (emailChanged){
            String panelUrl     = 
                    PanelPortalUtil.getPanelPortalUrl(mapping, 
                                                      request, 
                                                      panelId);
            
            String confirmUrl   = 
                    buildConfirmUrl(mapping, request, panelId, pid);
            
            String language     = resolveLocale(request);
            
            SurveyEventListener.getInstance().sendMessage (info, 
                                                           newLogin,
                                                           confirmUrl, 
                                                           panelUrl,
                                                           language);
            
            panelForm.setConfirmMessageKey(
                    Utilities.getLocalizedMessage (I.I_2.I(481826), 
                                   newLogin, 
                                   language));
            
            return forwardWithMessages(mapping, request, I.I_2.I(481857), null, null);
        }
        
        // Unchanged login: redirect with a notice, passing true and both the panel id and the pid.
        return redirectWithMessage(mapping, request, I.I_2.I(481873), true, panelId, pid);
    }
    
    public ActionForward newPanelist(ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response)
    throws Exception
    
    {
        PanelPortalForm panelForm = (PanelPortalForm) form;
        long panelId              = panelForm.getPanelId();
        // validateSignUp collects every field problem at once; any of them sends the user back to
        // the sign-up page with the typed values.
        ActionMessages messages   = validateSignUp(panelForm);
        
        if ((messages != null) && (messages.size() > 0)){
            
            return forwardWithMessages(mapping, request, I.I_2.I(480979), null, messages);
        }
        
        // The record holds the normalized name and email and the password digest, never the clear
        // password.
        Record record               = buildPanelistRecord(panelForm);
        String signUpUrl      = buildSignUpUrl(mapping, request, panelId);
        String panelUrl       = 
                PanelPortalUtil.getPanelPortalUrl(mapping, request, panelId);
        String language        = resolveLocale(request);
        
        // sendInvite reports failure as a nonzero code. buildErrorMessages maps codes 1 to 7 to
        // messages and any other code to an empty set, which still leads back to the sign-up page.
        int errorCode = 
                SurveyEventListener.getInstance().sendInvite(
                                                 record, 
                                                 signUpUrl, 
                                                 panelUrl,
                                                 language);
        
        if (errorCode != 0){
            
            ActionMessages errorMessages = buildErrorMessages(errorCode);
            
            return forwardWithMessages(mapping, request, I.I_2.I(480979), errorMessages, messages);
        }
        
        if (log.isInfoEnabled()){
            log.info(I.I_2.I(481657) + record.getName() + 
                    I.I_2.I(481671));
        }
        
        // Redirects with 0L as pid. newPanelist does not log anyone in; recordLogin runs for a new
        // panelist only in confirmPanelist.
        return redirectWithMessage(mapping, request, I.I_2.I(481720), false, panelId, 0L);
    }
    
    public ActionForward confirmPanelist (ActionMapping mapping, 
                                          ActionForm form, 
                                          HttpServletRequest request, 
                                          HttpServletResponse response) 
                     throws Exception 
    {
        // Ticket and invite id come straight from request parameters, defaulting to an empty
        // string and 0, so a link missing them still calls activateInvitee with those defaults.
        String ticket                = 
                Util.getRequestStringValue(request, I.I_2.I(481589), 
                                                   "");
        
        long inviteId                = 
                Util.getRequestLongValue(request, 
                                                I.I_2.I(481593), 0L);
        
        // activateInvitee fills in this empty SurveyInfo; its open time and owner id are read only
        // after a zero error code.
        SurveyInfo info      = new SurveyInfo();
        
        int errorCode = 
                SurveyEventListener.getInstance().activateInvitee(
                                                       info, 
                                                       inviteId, 
                                                       ticket);
        
        if (errorCode != 0){
            ActionMessages messages = buildErrorMessages(errorCode);
            
            return forwardWithMessages(mapping, request, I.I_2.I(481473), 
                                  messages, null);
        }

        long createdAt               = info.getOpenTime();
        long panelistId              = info.getOwnerId();
        
        // Logs the new panelist in under a new session; the redirect then carries the owner id and
        // the open time as parameters.
        recordLogin(request, panelistId);
        
        if (log.isInfoEnabled()){
            log.info(I.I_2.I(481598) + info.getLabel() + 
                     I.I_2.I(481619));
        }
        
        String[][] messages = {
                                 {I.I_2.I(480859), 
                                  I.I_2.I(481641)},
                                 {I.I_2.I(480908),  
                                  panelistId + ""},
                                 {I.I_2.I(480900),
                                  createdAt + ""}};
        
        return redirectToAction(mapping, request, I.I_2.I(480885), 
                     messages);
    }
    
    public ActionForward confirmEmailChange(ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response)
    throws Exception
    
    {
        PanelPortalForm panelForm         = (PanelPortalForm) form;
        long panelId                 = panelForm.getPanelId();
        long pid                     = panelForm.getPid();
        String ticket                = Util.getRequestStringValue(request, 
                                                                     I.I_2.I(481560), "");
        
        // finishSurvey checks the ticket for this pid. A nonzero code goes through
        // buildErrorMessages and back to the login forward.
        int errorCode = 
                SurveyEventListener.getInstance().finishSurvey(pid, 
                                                               ticket);
        
        if (errorCode != 0){
            ActionMessages messages = buildErrorMessages(errorCode);
            
            return forwardWithMessages(mapping, request, I.I_2.I(481473), 
                                  messages, null);
        }
        
        SurveyInfo info      = 
                SurveyEventListener.getInstance().loadSurvey(pid);
        
        // info is loaded after finishSurvey, so the logged label is the value stored once that
        // call has returned.
        if (log.isInfoEnabled()){
            log.info(I.I_2.I(481232) + pid + 
                    I.I_2.I(481565) + 
                    info.getLabel() + 
                    I.I_2.I(185736));
        }
        
        String[][] messages = {
                {I.I_2.I(480859), 
                    I.I_2.I(481541)},
                    {I.I_2.I(480900),
                        panelId+""},
                        {I.I_2.I(480908),  
                            pid+""}
        };
        
        // Redirects to the same action path that loginPanelist and confirmPanelist use, with the
        // two ids as parameters.
        return redirectToAction(mapping, request, I.I_2.I(480885), 
                messages);
    }
    
    public ActionForward loginPanelist(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response) 
            throws Exception
    
    {
        PanelPortalForm panelForm = (PanelPortalForm) form;
        long panelId                 = panelForm.getPanelId();
        ActionMessages messages      = new ActionMessages();
        
        // Same isPending guard and outcome as in execute.
        if (!SignupSurveyManager.getInstance().isPending(panelId)){
            panelForm.setHideNewPanelistLink(true);
            
            addMessage(messages, I.I_2.I(481490), null);
            
            return forwardWithMessages(mapping, request, I.I_2.I(481473), 
                                                   messages, null);
        }
        
        String login    = panelForm.getLogin();
        // The panelist is looked up by panel and the login as typed, without trimming. A null
        // result goes on to checkCredentials, which turns it into the same error as a wrong
        // password.
        SurveyInfo info  = 
                SurveyEventListener.getInstance().findSurvey(panelId, login);
        
        messages        = 
                checkCredentials(panelForm, info);
        
        if ((messages != null) && (messages.size() > 0)){
            return forwardWithMessages(mapping, request, I.I_2.I(481473), null, 
                                                   messages);
        }
        
        // Reached only with an empty message set; the owner id of the matched info becomes the
        // session's panelist id.
        recordLogin(request, info.getOwnerId());
        
        if (log.isInfoEnabled()){
            log.info(I.I_2.I(481232) + info.getOwnerId() + 
                    I.I_2.I(481525));
        }
        
        String[][] arguments = {
                {I.I_2.I(480859),  I.I_2.I(481541)},
                {I.I_2.I(480908),  
                    info.getOwnerId()+""},
                    {I.I_2.I(480900),
                        panelId+""}
        };
        
        return redirectToAction(mapping, request, I.I_2.I(480885), 
                arguments);
    }
    
    public ActionForward logoutPanelist(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response) 
            throws Exception
    
    {
        PanelPortalForm panelForm = (PanelPortalForm) form;
        
        // Removes the same session key that recordLogin sets, so restoreLoggedInPanelist fails on
        // the next non-public action; other session attributes stay.
        request.getSession().removeAttribute(I.I_2.I(480928));
        
        if (log.isInfoEnabled()){
            log.info(I.I_2.I(481232) + panelForm.getPid()
                    + I.I_2.I(481457));
        }
        
        return forwardWithMessages(mapping, request, I.I_2.I(481473), 
                                               null, null);
    }
    
    public ActionForward unsubscribePanelist(ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response)
    throws Exception
    
    {
        PanelPortalForm panelForm = (PanelPortalForm)form;
        long panelId              = panelForm.getPanelId();
        long pid                  = panelForm.getPid();
        SurveyInfo info  = 
                    SurveyEventListener.getInstance().loadSurvey(pid);
        String messageKey            = null;
        
        // Toggles the status: STATE_OPEN becomes STATE_CLOSED, and any other status becomes
        // STATE_OPEN. For example, a closed panelist who confirms again is reopened, and
        // checkProfileStatus stops adding the closed notice.
        if (info.getStatus() == SurveyInfo.STATE_OPEN){
            
            info.setStatus(SurveyInfo.STATE_CLOSED);
            
            messageKey = I.I_2.I(480263);
            
            if (log.isInfoEnabled()){
                log.info(I.I_2.I(481232) + panelForm.getPid() + 
                        I.I_2.I(481366) + 
                        panelForm.getPanelId());
            }
        }
        else {
            info.setStatus(SurveyInfo.STATE_OPEN);
            
            messageKey = I.I_2.I(481396);
            
            if (log.isInfoEnabled()){
                log.info(I.I_2.I(481232) + panelForm.getPid() + 
                        I.I_2.I(481428) + 
                        panelForm.getPanelId());
            }
        }
        
        
        // The status change is saved before redirecting with the matching message key and both
        // ids.
        SurveyEventListener.getInstance().saveSurvey(info);
        
        return redirectWithMessage(mapping, request, messageKey, true, panelId, pid);
    }
    
    public ActionForward deleteProfile(ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response)
    
    throws Exception
    
    
    {
        PanelPortalForm panelForm   = (PanelPortalForm)form;
        long panelId                = panelForm.getPanelId();
        long pid                    = panelForm.getPid();
        // The code value is read before removeSurvey because the log line needs it afterwards.
        String email                = 
                SurveyEventListener.getInstance().loadSurvey(pid).getCode();
        // removeSurvey needs the User who owns the panel; lookupUserId finds the id, and the user
        // is loaded as the guest user.
        long userId                 = 
                SignupSurveyManager.getInstance().lookupUserId(panelId);
        User user                   =  
                UserManager.getUser(SystemGlobals.getGuestUser(), userId);
        
        SurveyEventListener.getInstance().removeSurvey(user, panelId, pid);
        
        if (log.isInfoEnabled()){
            log.info(I.I_2.I(481232) + email + 
                    I.I_2.I(-1354) + pid + 
                    I.I_2.I(481297) + panelId);
        }
        
        // Redirects with 0L as pid; the session key from recordLogin is not removed here.
        return redirectWithMessage(mapping, request, I.I_2.I(481335), 
                                               false, panelId, 0L);
        
    }
    
    public ActionForward sendPassword(ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response)
    throws Exception
    
    {
        PanelPortalForm panelForm         = (PanelPortalForm)form;
        long panelId                 = panelForm.getPanelId();
        String login                 = 
                panelForm.getLogin();
        // Holds the trimmed login, or null when none was given. The same value serves for the
        // lookup, the mail address and the fallback recipient name.
        String email                 = 
                (login == null) ? login : login.trim();
        SurveyInfo info  = 
                SurveyEventListener.getInstance().findSurvey(panelId, email);

        // An unknown login returns to the forgot-password forward with a field message; nothing is
        // changed or sent.
        if (info == null){
            ActionMessages messages = new ActionMessages();
            
            addPropertyMessage(messages, I.I_2.I(481032), 
                        I.I_2.I(480459), null);
            
            if (log.isInfoEnabled()){
                log.info(I.I_2.I(481061) + 
                         email + I.I_2.I(481098) + panelId);
            }
            
            return forwardWithMessages(mapping, request, I.I_2.I(481110), messages, null);
        }
        
        // The new password's digest replaces the old one and is saved before the mail is built. If
        // building or delivery throws, the old password no longer works and the new one has not
        // been sent.
        String password             = 
                RandomTextGenerator
                                                    .generateText(PASSWORD_LENGTH);
        
        info.setUrl(HashUtil.computeDigest(password));
        
        SurveyEventListener.getInstance().saveSurvey(info);
        
        String language              = resolveLocale(request);
        String subject               = 
                Utilities.getLocalizedText(I.I_2.I(481125), language);
        
        String panelUrl              = 
                PanelPortalUtil.getPanelPortalUrl(mapping, 
                                                  request, 
                                                  panelId);
        
        // The body is assembled in this order: a localized intro, two breaks, the login label and
        // email, a break, the password label and password, three breaks, and then the portal URL
        // placed twice around fixed fragments.
        String lineBreak             = I.I_2.I(89003);
        StringBuffer buffer          = new StringBuffer();
        
        buffer.append(Utilities.getLocalizedText(I.I_2.I(481151), language));
        
        buffer.append(lineBreak)
                    .append(lineBreak);
        
        buffer.append(Utilities.getLocalizedText(I.I_2.I(481177), language))
                    .append(I.I_2.I(1594)).append(email);
        
        buffer.append(lineBreak);
        
        buffer.append(Utilities.getLocalizedText(I.I_2.I(481205), language))
                    .append(I.I_2.I(1594)).append(password);
        
        buffer.append(lineBreak)
                    .append(lineBreak)
                    .append(lineBreak);
        
        buffer.append(I.I_2.I(389427) + panelUrl + I.I_2.I(267090))
                    .append(panelUrl)
                    .append(I.I_2.I(246241));
        
        // The To address comes from extractEmailAddress on the login. addRecipient then adds the
        // login again with the panelist's code as the name, or the login itself when the code is
        // null.
        String toEmail               = Utilities.extractEmailAddress(email);
        String toName                = Utilities.extractName(toEmail);
        
        MailSender sender = 
                new MailSender(SystemGlobals.getCharacterEncoding());
        
        SurveyMimeMessage message = 
                sender.createMessage
                (toName, toEmail, subject, 
                                    buffer.toString(), 
                                    I.I_2.I(375255));
        
        String panelistName          = info.getCode();
        
        if (panelistName == null){
            panelistName = email;
        }
        
        message.addRecipient(email, panelistName);
        
        sender.deliver(message);
        
        if (log.isInfoEnabled()){
            log.info(I.I_2.I(481232) + info.getOwnerId() + 
                    I.I_2.I(481242));
        }
        
        return redirectWithMessage(mapping, request, I.I_2.I(481271), true, panelId, 0L);
    }
    
    /**
     * Writes the sign-up survey id of the requested panel to the response.
     */
    public ActionForward getProfileSurveyId(ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response)
    throws Exception
    
    {
        PrintWriter writer = response.getWriter();
        
        // A missing panel id parameter becomes 0 and is still passed to getSignUpSurveyId.
        long panelId    = Util.getRequestLongValue(request, 
                                      I.I_2.I(480900), 0L);
        
        long profileId              = 
                PanelPortalUtil.getSignUpSurveyId(panelId);
        
        writer.print("" + profileId);
        
        writer.flush();
        
        // The id is written as bare text, and the method returns null because the response is
        // already complete.
        return null;
    }
    
    private void recordLogin(HttpServletRequest request, long pid) 
    throws DataException

    
    {
        // getSession(false) avoids creating a session only to copy it. Every attribute of an
        // existing session is read out before invalidate, because the old session cannot be read
        // afterwards.
        HttpSession oldSession = request.getSession(false);
        Map<String, Object> saved = new HashMap<String, Object>();
        
        if (oldSession != null){
            Enumeration<?> names = oldSession.getAttributeNames();
            
            while (names.hasMoreElements()){
                String name = (String) names.nextElement();
                saved.put(name, oldSession.getAttribute(name));
            }
            
            oldSession.invalidate();
        }
        
        // A fresh session receives the saved attributes and then the panelist id, under the key
        // that restoreLoggedInPanelist reads. For example, a locale stored in the session survives
        // login, so resolveLocale still finds it.
        HttpSession session = request.getSession(true);
        
        for (Map.Entry<String, Object> entry : saved.entrySet()){
            session.setAttribute(entry.getKey(), entry.getValue());
        }
        
        session.setAttribute(I.I_2.I(480928), 
                                          new Long(pid));
        
        // The current SystemClock time is stored through setDuration and saved. This happens on
        // both login paths, loginPanelist and confirmPanelist.
        SurveyInfo info = 
                SurveyEventListener.getInstance().loadSurvey(pid);
        
        info.setDuration (SystemClock.getCurrentTime());
        
        SurveyEventListener.getInstance().saveSurvey(info);
        
    }
    
    // Actions that need no logged-in panelist
    private boolean isPublicAction(String action){
        
        // A null action counts as public, so requests without one skip the session check. Any
        // value not matched below requires a logged-in panelist.
        if (action == null){
            return true;
        }
        
        if (action.equals(I.I_2.I(480939))){
            return true;
        }

        if (action.equals(I.I_2.I(480949))){
            return true;
        }

        if (action.equals(I.I_2.I(480963))){
            return true;
        }

        if (action.equals(I.I_2.I(480979))){
            return true;
        }

        if (action.equals(I.I_2.I(480912))){
            return true;
        }

        if (action.equals(I.I_2.I(480866))){
            return true;
        }
        
        if (action.equals(I.I_2.I(480991))){
            return true;
        }
        
        if (action.equals(I.I_2.I(481010))){
            return true;
        }
        
        if (action.equals(PanelPortalConstants.PARAM_VALUE_GET_SIGN_UP_SURVEY_ID)){
            return true;
        }
        
        if (action.equals(I.I_2.I(481023))){
            return true;
        }
        
        if (action.equals(PanelPortalConstants.PARAM_VALUE_PREVIEW_PROFILE_FORM)){
            return true;
        }
        
        return false;
    }
    
    private boolean restoreLoggedInPanelist(PanelPortalForm panelForm, 
                                                         HttpServletRequest request)
    
    {   
        // getSession() creates a session if none exists. A missing attribute or an id of 0 or less
        // means not logged in; only a positive id is copied into the form's pid.
        Long loginId = (Long) 
                            request.getSession().getAttribute(I.I_2.I(480928));
        
        if (loginId == null){
            return false;
        }
        
        long panelistPid = loginId;
        
        if (panelistPid <= 0L){
            return false;
        }
        
        panelForm.setPid(panelistPid);
        
        return true;
    }
    
    private Record buildPanelistRecord(PanelPortalForm panelForm) throws MailSendException{
        
        // The record carries the panel id through setCreatedAt, the normalized name as
        // description, the normalized email as name and the password digest as value; sendInvite
        // receives it unchanged.
        Record record = new Record();
        
        record.setCreatedAt (panelForm.getPanelId()); 
        record.setDescription(Utilities.normalize(panelForm.getName()));
        record.setName(Utilities.normalize(panelForm.getEmail()));
        record.setValue(HashUtil.computeDigest(panelForm.getPassword()));
        
        return record;
    }
    
    private String buildSignUpUrl(ActionMapping mapping, 
                                  HttpServletRequest request,
                                  long panelId){
        
        // Builds an absolute link: the system URL, then the action path with a single parameter
        // pair, then the panel id appended. buildConfirmUrl follows the same steps with a
        // different action value and also appends pid.
        String[][] parameters = {
        {I.I_2.I(480859), I.I_2.I(480912)}
        };
        
        String forward           =
                Util.createUrl(mapping, I.I_2.I(480885), 
                                           parameters);
        
        StringBuffer buffer      = new StringBuffer(Util.getSystemUrl(request));
        
        buffer.append(forward);
        
        Util.addUrlParameter(buffer, I.I_2.I(480900), panelId + "", 
                               false);
        
        return buffer.toString();
    }
    
    private String buildConfirmUrl (ActionMapping mapping, 
                                    HttpServletRequest request,
                                    long panelId, 
                                    long pid){
        
        String[][] parameters = {
                {I.I_2.I(480859), I.I_2.I(480866)}
        };
        
        String forward           = 
                Util.createUrl(mapping, I.I_2.I(480885), 
                                           parameters);
        
        StringBuffer buffer      = new StringBuffer(Util.getSystemUrl(request));
        
        buffer.append(forward);
        
        Util.addUrlParameter(buffer, I.I_2.I(480900), panelId + "", 
                               false);
        
        Util.addUrlParameter(buffer, I.I_2.I(480908), pid + "", 
                               false);
        
        return buffer.toString();
    }
    
    private void prepareProfileSurvey(Survey profile) throws BusinessException, 
                                                            SurveyException{
        
        // ensureValidDate runs first and stop second, on the survey whose ids viewEditProfile then
        // copies into the form.
        SignupSurveyManager.getInstance().ensureValidDate(profile);
        
        profile.stop();
    }
    
    private ActionMessages checkCredentials(PanelPortalForm panelForm, 
                                             SurveyInfo info) 
                    throws DataException, SurveyException, MailSendException{
        
        ActionMessages messages = new ActionMessages();
        
        // One error covers both an unknown login and a wrong password, so the reply does not
        // reveal which one failed. verifyDigest compares the typed password with the digest stored
        // in the info's url field.
        if ((info == null) || 
                !HashUtil
                    .verifyDigest(info.getUrl(), panelForm.getPassword())){
            
            addError(messages, I.I_2.I(480835));
        }
        
        return messages;
    }

    private String resolveLocale(HttpServletRequest request){
        
        // Lookup order: a Locale stored in the session, then the request's locale, then
        // SystemGlobals.getFileTypePolicy(). A Locale is returned in its toString form, for
        // example en_US.
        Locale l =  (Locale) 
                              request.getSession()
                                    .getAttribute(I.I_2.I(246755));
        
        if (l != null)
            return l.toString();
        
        Locale requestLocale = request.getLocale();
        
        if (requestLocale != null){
            return requestLocale.toString();
        }

        return SystemGlobals.getFileTypePolicy();
    }
    
    private String findBlockingKey (Panel panel) 
                    throws DataException, SurveyException{
        
        // All three blocking cases share one key, and null means the profile page can open. For
        // example, a parentId of 0 returns the key without any lookup, while parentId 12 on an
        // enabled panel with a loadable survey returns null.
        String messageKey = I.I_2.I(480799);
        
        if (panel.getParentId() <= 0L)
            return messageKey;
        
        if (!panel.isEnabled())
            return messageKey;
        
        User user = SystemGlobals.getGuestUser();
        
        if (SurveyManager.getSurvey(user, panel.getParentId()) == null){
            
            return messageKey;
        }
        
        return null;
    }
    
    private ActionMessages buildErrorMessages(int errorCode){
        
        ActionMessages messages = new ActionMessages();
        
        // Codes 1 and 2 become plain messages, 3 to 5 global messages, and 6 and 7 errors. Every
        // caller checks for 0 before calling, and any other code yields an empty set.
        switch (errorCode){
        case 1:    
            addMessage(messages, I.I_2.I(480631), null);
            break;
        case 2:  
            addMessage(messages, I.I_2.I(480599), null);
            break;
        case 3:   
            addGlobalMessage(messages, I.I_2.I(431394));
            break;
        case 4:  
            addGlobalMessage(messages, I.I_2.I(480657));
            break;
        case 5:  
            addGlobalMessage(messages, I.I_2.I(480697));
            break;
        case 6:
            addError(messages, I.I_2.I(480727));
            break;
        case 7:
            addError(messages, I.I_2.I(480768));
            break;
        default:
            break;
        }
        
        return messages;
    }
    
    private ActionMessages validateSignUp(PanelPortalForm panelForm){
        ActionMessages messages = new ActionMessages();
        
        // Each check adds its message independently, so one bad form can collect several messages
        // at once.
        if (Utilities.isNullOrEmpty(panelForm.getName())){
            
            addPropertyMessage(messages, I.I_2.I(480388),
                        I.I_2.I(480553), null);
        }
        
        if (!Utilities.isValidEmail(panelForm.getEmail())){
            
            addPropertyMessage(messages, I.I_2.I(480427), 
                        I.I_2.I(480558), null);
        }
        
        if (Utilities.isNullOrEmpty(panelForm.getEmail())){
            
            addPropertyMessage(messages, I.I_2.I(480564), 
                        I.I_2.I(480508), null);
        }
        
        // The password checks call getPassword() directly, so the form must supply a non-null
        // password. For example, "abc12" confirmed as "abc12" passes the match but fails the
        // minimum length of 6.
        if (!panelForm.getPassword().equals(panelForm.getConfirmedPassword())){
            
            addPropertyMessage(messages, I.I_2.I(480465),
                        I.I_2.I(480508), null);
        }
        
        if (panelForm.getPassword().length() < 6){
            addPropertyMessage(messages, I.I_2.I(480517), 
                        I.I_2.I(480508), I.I_2.I(149827));
        }
        
        return messages;
    }
    
    private ActionMessages validateAccountSettings(PanelPortalForm panelForm){
        
        ActionMessages messages = new ActionMessages();
        
        // The name check has two steps: an empty name gives one message, and otherwise a name
        // containing HTML characters gives another.
        if (Utilities.isNullOrEmpty(panelForm.getNewName())){
            
            addPropertyMessage(messages, I.I_2.I(480388), 
                        I.I_2.I(480419), null);
        }
        else if (Util.containsHtmlCharacters(panelForm.getNewName())){
            
            addPropertyMessage(messages, I.I_2.I(413537), 
                        I.I_2.I(480419), null);
        }
        
        if (!Utilities.isValidEmail(panelForm.getLogin())){
            
            addPropertyMessage(messages, I.I_2.I(480427), 
                        I.I_2.I(480459), null);
        }
        
        String password = panelForm.getPassword();
        
        if (!password.equals(panelForm.getConfirmedPassword())){
            
            addPropertyMessage(messages, I.I_2.I(480465),
                        I.I_2.I(480508), null);
        }
        
        // Unlike sign-up, an empty password is accepted here and means keep the current one; a
        // non-empty one still needs at least 6 characters. For example, "" with "" passes, and
        // "pass1" fails on length.
        if (!Utilities.isNullOrEmpty(password) && (password.length() < 6)){
            
            addPropertyMessage(messages, I.I_2.I(480517), 
                        I.I_2.I(480508), I.I_2.I(149827));
        }
        
        return messages;
    }
    
    private ActionMessages checkProfileStatus(SurveyInfo info, 
                                                  long parentId, 
                                                  boolean enabled) 
                                                           throws DataException{
        
        boolean isClosed        = false;
        ActionMessages messages = new ActionMessages();
        
        // A closed panelist always gets the closed notice first.
        if (info.getStatus() == SurveyInfo.STATE_CLOSED){
            
            addMessage(messages, I.I_2.I(480263), null);
            
            isClosed = true;
        }
        
        // Deadline checks run only when the panel has a parent survey and is enabled. A deadline
        // of 0 or less adds one notice. Otherwise, if the parent survey loads and the deadline is
        // earlier than its timeout, a different notice is added. Either branch first adds an extra
        // notice when the panelist is closed. For example, deadline 100 with timeout 200 gives the
        // second notice, and deadline 300 adds nothing.
        if ((parentId > 0L) && enabled){
            
            User user              = SystemGlobals.getGuestUser();
            Survey panelSurvey = 
                    SurveyManager.getSurvey(user, parentId);
            
            if (info.getDeadline() <= 0L){
                
                if (isClosed){
                    
                    addMessage(messages, I.I_2.I(480295), null);
                }
                
                addMessage(messages, 
                            I.I_2.I(480318), 
                            null);
                
                return messages;
            }
            
            if ((panelSurvey != null) && 
                    (info.getDeadline() < panelSurvey.getTimeout())){
                
                if (isClosed){
                    
                    addMessage(messages, I.I_2.I(480295), null);
                }
                
                addMessage(messages, 
                            I.I_2.I(480357), 
                            null);
                
                return messages;
            }
            
            return messages;
        }
        
        return messages;
    }
    
}
