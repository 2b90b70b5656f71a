/*
 * Runs the panelist-facing panel portal: login and logout, self-registration with email
 * verification, account and email changes, password reset, the profile form, unsubscribe and
 * profile deletion. Every request goes through execute, which rejects requests for an inactive
 * panel and, for any action not listed in isPublicAction, restores the logged-in panelist id from
 * the session into the form before the base class runs the chosen action method. The session
 * attribute "panelistId" is the shared login state: markLoggedIn writes it,
 * restoreLoginFromSession reads it and logoutPanelist removes it. Password reset spans three calls
 * in order: sendPasswordRequest stores a key and an expiry time, viewChangePassword and
 * changePassword check both, and changePassword then clears the key.
 */
package com.bridalix.survey.view.panelPortal;

import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.RespondentManager;
import com.bridalix.survey.business.SurveyManager2;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.business.UserManager;
import com.bridalix.survey.panel.Panel2;
import com.bridalix.survey.panel.PanelManager;
import com.bridalix.survey.panel.Panelist;
import com.bridalix.survey.panel.PanelistAccount;
import com.bridalix.survey.panel.PanelistManager;
import com.bridalix.survey.panel.PanelistSurveyParticipationList;
import com.bridalix.survey.util.Email;
import com.bridalix.survey.util.EmailManager;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.util.PasswordEncrypter;
import com.bridalix.survey.util.RandomCodeGenerator;
import com.bridalix.survey.util.TimeUtil;
import com.bridalix.survey.view.admin.ActionUtil;
import com.bridalix.survey.view.admin.TableListGenerator;
import com.bridalix.survey.view.admin.panel.PanelSettings;
import com.bridalix.survey.view.util.Util;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.Globals;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessages;

/**
 * <p>
 * Action class for all panel portal actions.
 * </p>
 */
public class PanelPortalAction extends PanelPortalBaseAction {

   /**
    * Logical forward names looked up in the Struts mapping; each must match a forward configured
    * for this action.
    */
   private static final String loginForward = "panelPortalLogin";
   private static final String newPanelistForward = "newPanelist";
   private static final String surveysForward = "panelistSurveys";
   private static final String accountForward = "panelistAccount";
   private static final String profileForward = "panelistProfile";
   private static final String infoForward = "panelPortalInfo";
   private static final String confirmForward = "panelPortalConfirm";
   private static final String forgotPasswordForward = "forgotPassword";
   private static final String changePasswordForward = "panelChangePassword";

   /**
    * Shows the login page for any request that arrives without a named action method.
    */
   public ActionForward unspecified(ActionMapping mapping, ActionForm form, HttpServletRequest request,
         HttpServletResponse response) {
      return viewLogin(mapping, form, request, response);
   }

   /**
    * Front gate for every action: checks that the panel is active, then requires a session login
    * for non-public actions, and only then hands over to the base class for dispatch.
    */
   @Override
   public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
         HttpServletResponse response) {

      PanelPortalForm panelForm = (PanelPortalForm) form;
      long panelId = panelForm.getPanelId();

      // for all actions we have to know if panel is established/not deleted
      ActionMessages messages = new ActionMessages();
      // This check runs before the public-action test, so on an inactive panel even login and
      // registration end on the login page with the portal-not-existing message and no link to
      // register.
      if (!PanelManager.getInstance().isPanelActive(panelId)) {
         panelForm.setHideNewPanelistLink(true);
         addUserInfoMessage(messages, "panelPortal.info.portalNotExisting", null);
         return prepareForward(mapping, request, loginForward, messages, null);
      }

      // A null action also counts as public, so a request with no action reaches the login page
      // without needing a session.
      if (isPublicAction(panelForm.getAction()) == false) {

         // On success the pid from the session is written into the form, replacing any pid the
         // request supplied; with no session login the panelist is sent to the login page.
         if (restoreLoginFromSession(panelForm, request) == false) {
            panelForm.setIsLoggedIn(false);
            return viewLogin(mapping, panelForm, request, response);
         }
         panelForm.setIsLoggedIn(true);

         // TODO we don't check that the panelist actually belongs to this panel
         // when viewing the page
         long pid = panelForm.getPid();
         // A session can still hold the id of a panelist that no longer loads, for example after
         // deleteProfile; that case also ends on the login page.
         Panelist panelist = PanelistManager.getInstance().getPanelist(pid);
         if (panelist == null) {
            return viewLogin(mapping, panelForm, request, response);
         }
         panelForm.setName(panelist.getName());
         // Status 1 is the unsubscribed state, the same value unsubscribePanelist and unsubscribe
         // set.
         panelForm.setIsUnsubscribed(panelist.getStatus() == 1);
      }

      // Reached only for public actions or once a logged-in panelist has been loaded into the
      // form.
      return super.execute(mapping, form, request, response);
   }

   public ActionForward viewLogin(ActionMapping mapping, ActionForm form, HttpServletRequest request,
         HttpServletResponse response) {

      PanelPortalForm panelForm = (PanelPortalForm) form;

      panelForm.setPanelId(panelForm.getPanelId());

      // Plain login view with no info or error messages.
      return prepareForward(mapping, request, loginForward, null, null);
   }

   public ActionForward viewNewPanelist(ActionMapping mapping, ActionForm form, HttpServletRequest request,
         HttpServletResponse response) {

      PanelPortalForm panelForm = (PanelPortalForm) form;
      long panelId = panelForm.getPanelId();

      panelForm.setPanelId(panelId);

      if (log.isInfoEnabled()) {
         log.info("New panelist screen is accessed for panel " + panelId);
      }

      // Registration form; validation and submission happen in newPanelist.
      return prepareForward(mapping, request, newPanelistForward, null, null);
   }

   public ActionForward viewPanelistPortal(ActionMapping mapping, ActionForm form, HttpServletRequest request,
         HttpServletResponse response) {

      PanelPortalForm panelForm = (PanelPortalForm) form;
      long panelId = panelForm.getPanelId();
      long pid = panelForm.getPid();
      // The pid here comes from the session through execute, so the panelist is the one logged in.
      Panelist panelist = PanelistManager.getInstance().getPanelist(pid);
      Panel2 panel = PanelManager.getInstance().getPanel(panelId);

      // display warning if panelist is unsubscribed from panel
      // display warning if panelist has no profile, or it is outdated
      ActionMessages messages = getProfileStatusMessages(panelist, panel.getStartDate(), panel.isEnabled());

      // Set table rows (0 = incompleted, 1 = completed)
      PanelistSurveyParticipationList panelistSurveyList = PanelistManager.getInstance().getPanelistSurveyList(pid);
      // Both tables come from the same participation list and the same panel owner; only the last
      // argument differs, 0 for incomplete surveys and 1 for completed ones.
      panelForm.setSurveyListIncompleted(TableListGenerator.getPanelResponseRows(request,
            PanelPortalUtil.getPanelOwner(panelId), panelist, panelistSurveyList, 0));
      panelForm.setSurveyListCompleted(TableListGenerator.getPanelResponseRows(request,
            PanelPortalUtil.getPanelOwner(panelId), panelist, panelistSurveyList, 1));

      if (log.isInfoEnabled()) {
         log.info("Panelist " + pid + " is viewing list of surveys, panel " + panelId);
      }

      return prepareForward(mapping, request, surveysForward, messages, null);
   }

   public ActionForward viewEditAccountSettings(ActionMapping mapping, ActionForm form, HttpServletRequest request,
         HttpServletResponse response) {

      PanelPortalForm panelForm = (PanelPortalForm) form;
      long pid = panelForm.getPid();
      Panelist panelist = PanelistManager.getInstance().getPanelist(pid);

      // The login field is filled with the current email; editAccountSettings later compares the
      // submitted value with the stored email to tell whether the address changed.
      panelForm.setLogin(panelist.getEmail());
      panelForm.setName(panelist.getName());
      panelForm.setNewName(panelist.getName());

      // set pending email change request
      String requestedEmail = panelist.getRequestedEmail();
      // A pending change is shown only when the panelist has a non-empty requested email, left
      // there by startEmailChangeProcess until the new address is confirmed.
      if (Utilities.isNullOrEmpty(requestedEmail) == false) {
         panelForm.setRequestedEmail(requestedEmail);
      }

      if (log.isInfoEnabled()) {
         log.info("Panelist " + pid + " is viewing edit account screen");
      }

      // Returned straight from the mapping with no messages attached.
      return mapping.findForward(accountForward);
   }

   public ActionForward viewChangePassword(ActionMapping mapping, ActionForm form, HttpServletRequest request,
         HttpServletResponse response) {

      PanelPortalForm panelForm = (PanelPortalForm) form;
      long pid = panelForm.getPid();
      Panelist panelist = PanelistManager.getInstance().getPanelist(pid);

      // This is a public action, so the pid comes from the request rather than the session; an
      // unknown id gives a login error.
      if (panelist == null) {
         ActionMessages messages = new ActionMessages();
         addUserErrorMessage(messages, "panelPortal.newPW.loginError");
         return prepareForward(mapping, request, loginForward, messages, null);
      }

      long longTime = TimeUtil.getLongTime();
      // sendPasswordRequest stores the request's expiry time in the last-survey-date field, so a
      // value below the current time means the link has lapsed; a panelist who never requested a
      // reset has no future time there and is also turned away.
      if (panelist.getLastSurveyDate() < longTime) {
         log.debug("PanelPortalAction.validatePwChangeInput(): Change password request for panelist "
               + panelist.getEmail() + " has expired.");
         ActionMessages messages = new ActionMessages();
         addUserErrorMessage(messages, "panelPortal.error.pwChangeRequestExpired");
         return prepareForward(mapping, request, loginForward, messages, null);
      }

      // Login and name are set before the key check so the change-password page can show whose
      // password is being changed.
      panelForm.setLogin(panelist.getEmail());
      panelForm.setName(panelist.getName());

      // The key from the link must be non-empty and equal to the stored key; any other outcome
      // falls through to the forgot-password page with an invalid-request error.
      if (Utilities.isNullOrEmpty(panelForm.getPwChangeRequestKey()) == false) {
         if (panelForm.getPwChangeRequestKey().equals(panelist.getPwChangeRequestKey())) {
            if (log.isInfoEnabled()) {
               log.info("Panelist " + pid + " (" + panelist.getEmail() + ") is viewing password change page.");
            }
            return mapping.findForward(changePasswordForward);
         }
      }

      ActionMessages messages = new ActionMessages();
      addUserErrorMessage(messages, "panelPortal.error.pwChangeRequestInvalid");
      return prepareForward(mapping, request, forgotPasswordForward, messages, null);
   }

   /**
    * <p>
    * Open Edit Profile view. If info message is preset on the page, it will be displayed.
    * </p>
    * 
    * @return profile view action forward or info view action forward in case of error
    */
   public ActionForward viewEditProfile(ActionMapping mapping, ActionForm form, HttpServletRequest request,
         HttpServletResponse response) {

      PanelPortalForm panelForm = (PanelPortalForm) form;
      long panelId = panelForm.getPanelId();
      long pid = panelForm.getPid();
      Panel2 panel = PanelManager.getInstance().getPanel(panelId);

      // A non-null result is the message key for an unavailable profile form, shown on the info
      // page instead of the form.
      String error = getProfileUnavailableKey(panel);
      if (error != null) {
         panelForm.setConfirmMessageKey(error);
         return mapping.findForward(infoForward);
      }

      // Prolong the profile survey termination date
      long protocolTimeStamp = panel.getStartDate();
      // The profile survey is looked up with the system user, by the panel's start date used as
      // its timestamp.
      SurveyProxy survey = SurveyManager2.getSurvey(SystemGlobals.getSystemUser(), protocolTimeStamp);
      // Extends the survey's stop date and releases its lock, so the panelist can still submit the
      // form afterwards.
      saveProfileSurvey(survey);

      // Prepare the profile respondent of the panelist
      PanelistManager.getInstance().prepareProfileRespondent(pid);

      // fetch panelist, we need its profile ticket
      Panelist panelist = PanelistManager.getInstance().getPanelist(pid);

      // The survey id, its password and the panelist id with profile ticket are what the profile
      // page needs to open the survey for this panelist.
      panelForm.setProfileSurveyId(survey.getSurveyId());

      // profile key for authorization
      panelForm.setProfileKey(survey.getPassword());

      // profile key for ticket
      panelForm.setProfilePanelistId(panelist.getId());
      panelForm.setProfileTicket(panelist.getProfileTicket());

      if (log.isInfoEnabled()) {
         log.info("Panelist " + pid + " is viewing edit profile screen");
      }

      return mapping.findForward(profileForward);
   }

   public ActionForward previewProfileForm(ActionMapping mapping, ActionForm form, HttpServletRequest request,
         HttpServletResponse response) {

      // Preview is for a logged-in site user managing a panel, not for panelists; without a valid
      // session the current path and query are kept so the user returns here after logging in.
      if (ActionUtil.isSessionValid(request.getSession()) == false) {
         request.setAttribute("urlAfterLogin", request.getServletPath() + "?" + request.getQueryString());
         return mapping.findForward("login_do");
      }

      User2 user = ActionUtil.getUser(request);
      // The panel comes from the logged-in user, not from a panelId request parameter.
      Panel2 panel = PanelManager.getInstance().getUserPanel(user);
      long panelId = panel.getPanelId();

      String message = null;
      // Start date 0 or less means the profile form was never created; a positive start date on a
      // disabled panel gives the invalid message instead. The two conditions cannot both hold.
      if (panel.getStartDate() <= 0) {
         message = "panel.signUpSurveyStatusMessage.notCreated";
      }
      if (panel.getStartDate() > 0 && !panel.isEnabled()) {
         message = "panel.signUpSurveyStatusMessage.invalid";
      }
      if (message != null) {
         // The confirm page is shown through a redirect, with a close button, in the simple layout
         // and marked non-removable.
         return prepareRedirect(mapping, request, "confirm_do", new String[][] { { "confirmCloseButtonOn", "true" },
               { "confirmMessageKey", message }, { "confirmType", "nonRemovable" }, { "isSimpleLayout", "true" } });
      }

      log.info("User " + user.getLogin() + ", id " + user.getUserId() + " is previewing profile form for panel "
            + panelId);

      // Looked up as the panel's own user rather than the system user, unlike the panelist-facing
      // profile view.
      SurveyProxy survey = SurveyManager2.getSurvey(user, panel.getStartDate());
      // A preview has no panelist, so the survey's label stands in as the ticket and no respondent
      // is prepared.
      String ticket = RespondentManager.getSurveyLabel(survey);

      PanelPortalForm panelForm = (PanelPortalForm) form;
      panelForm.setProfileTicket(ticket);
      panelForm.setProfileSurveyId(survey.getSurveyId());
      panelForm.setIsPreview(true);

      return mapping.findForward("panelistProfilePreview");
   }

   /**
    * <p>
    * Notifies user that panel info changed in the middle of profile form editing in Manage Panel, and
    * information changes made in the form won't be saved. User is redirected to Edit Profile page with a
    * notification message.
    * </p>
    */
   public ActionForward viewProfileChanged(ActionMapping mapping, ActionForm form, HttpServletRequest request,
         HttpServletResponse response) {

      ActionMessages messages = new ActionMessages();
      // The message is stored on the request before delegating, so it is shown by whichever view
      // viewEditProfile returns, the profile form or the info page.
      addUserInfoMessage(messages, "panelPortal.info.signUpChangedWhileUpdating", null);
      saveMessages(request, messages);

      return viewEditProfile(mapping, form, request, response);
   }

   public ActionForward viewConfirm(ActionMapping mapping, ActionForm form, HttpServletRequest request,
         HttpServletResponse response) {
      return mapping.findForward(confirmForward);
   }

   public ActionForward viewInfo(ActionMapping mapping, ActionForm form, HttpServletRequest request,
         HttpServletResponse response) {
      return mapping.findForward(infoForward);
   }

   public ActionForward viewProfileSaved(ActionMapping mapping, ActionForm form, HttpServletRequest request,
         HttpServletResponse response) {

      PanelPortalForm panelForm = (PanelPortalForm) form;
      // Turns on the OK button of the info page and sets the saved-profile message.
      panelForm.setConfirmOkOn(true);
      panelForm.setConfirmMessageKey("panelPortal.info.profileChanged");

      return mapping.findForward(infoForward);
   }

   public ActionForward viewConfirmUnsubscribe(ActionMapping mapping, ActionForm form, HttpServletRequest request,
         HttpServletResponse response) {

      PanelPortalForm panelForm = (PanelPortalForm) form;

      // prepare forwarding to unsubscribe action, set title, message
      Panelist panelist = PanelistManager.getInstance().getPanelist(panelForm.getPid());

      String msgKey = "panelPortal.confirmUnsubscribe";
      // The same confirm screen serves both directions: an unsubscribed panelist, status 1, is
      // asked to resubscribe instead.
      if (panelist.getStatus() == 1) {
         msgKey = "panelPortal.confirmResubscribe";
      }
      panelForm.setConfirmMessageKey(msgKey);
      // Confirming submits to unsubscribePanelist, which toggles the status whichever way it
      // currently is.
      panelForm.setAction("unsubscribePanelist");

      if (log.isInfoEnabled()) {
         log.info("Panelist " + panelForm.getPid() + " is viewing unsubscribe screen.");
      }

      return mapping.findForward(confirmForward);
   }

   public ActionForward viewLogout(ActionMapping mapping, ActionForm form, HttpServletRequest request,
         HttpServletResponse response) {

      PanelPortalForm panelForm = (PanelPortalForm) form;

      // The confirm page submits to logoutPanelist when the panelist accepts.
      panelForm.setConfirmMessageKey("panelPortal.logoutConfirm");
      panelForm.setAction("logoutPanelist");

      if (log.isInfoEnabled()) {
         log.info("Panelist " + panelForm.getPid() + " is viewing logout screen.");
      }

      return mapping.findForward(confirmForward);
   }

   /**
    * <p>
    * Shows the profile delete page which asks the user to confirm delete.
    * </p>
    */
   public ActionForward viewDeleteProfile(ActionMapping mapping, ActionForm form, HttpServletRequest request,
         HttpServletResponse response) {

      PanelPortalForm panelForm = (PanelPortalForm) form;
      // prepare forwarding to delete action, set title, message
      panelForm.setConfirmMessageKey("panelPortal.deleteProfileConfirm");
      // Confirming submits to deleteProfile, which removes the panelist.
      panelForm.setAction("deleteProfile");

      if (log.isInfoEnabled()) {
         log.info("Panelist " + panelForm.getPid() + " is viewing delete profile screen.");
      }

      return mapping.findForward(confirmForward);
   }

   public ActionForward viewForgotPassword(ActionMapping mapping, ActionForm form, HttpServletRequest request,
         HttpServletResponse response) {

      PanelPortalForm panelForm = (PanelPortalForm) form;
      
      if (log.isInfoEnabled()) {
         log.info("Panelist is viewing forgot password screen for panel " + panelForm.getPanelId());
      }

      // Public entry point: shows the form where a panelist enters the login email to get a reset
      // link.
      return mapping.findForward(forgotPasswordForward);
   }

   // Action methods
   public ActionForward editAccountSettings(ActionMapping mapping, ActionForm form, HttpServletRequest request,
         HttpServletResponse response) {

      // Saves name and optional new password at once; a changed email is not written here but
      // started as a separate confirmation by email.
      PanelPortalForm panelForm = (PanelPortalForm) form;
      long panelId = panelForm.getPanelId();
      long pid = panelForm.getPid();

      // validate fields
      ActionMessages messages = validateEditAccount(panelForm);
      // Validation errors return to the account page as field errors, before anything is loaded or
      // saved.
      if (messages != null && messages.size() > 0) {
         return prepareForward(mapping, request, accountForward, null, messages);
      }

      Panelist panelist = PanelistManager.getInstance().getPanelist(pid);

      // check if there won't be another panelist with same email
      String email = panelist.getEmail();
      // The submitted login is sanitized before comparison; isSameEmail decides whether it counts
      // as a change, so a new address that matches the old one under that comparison is not
      // treated as a change.
      String newEmail = Utilities.sanitize(panelForm.getLogin());
      boolean emailChanged = !Utilities.isSameEmail(email, newEmail);
      // Uniqueness within the panel is checked only when the address changed, so resubmitting
      // one's own email never fails here.
      if (emailChanged && !PanelistManager.getInstance().isEmailUnused(newEmail, panelId)) {
         addFieldError(messages, "panelPortal.error.emailNotUnique", "email", null);
         return prepareForward(mapping, request, accountForward, null, messages);
      }

      String password = panelForm.getPassword();
      // An empty password field leaves the stored password as it is; only a non-empty one is
      // encrypted and saved.
      if (Utilities.isNullOrEmpty(password) == false) {
         panelist.setPassword(PasswordEncrypter.encrypt(password));
      }
      panelist.setName(Utilities.sanitize(panelForm.getNewName()));

      // Name and password are saved before the email change starts, so they take effect even
      // though the email confirmation is still pending.
      PanelistManager.getInstance().updatePanelist(panelist);

      if (log.isInfoEnabled()) {
         log.info("Panelist " + panelForm.getPid() + " has updated account setting.");
      }

      if (emailChanged) {
         // The confirmation link carries panelId and pid; confirmEmailChange reads the ekey
         // parameter from it as well.
         String panelPortalUrl = PanelPortalUtil.getPanelPortalUrl(mapping, request, panelId);
         String confirmUrl = buildEmailChangeUrl(mapping, request, panelId, pid);
         String localeString = getLocaleString(request);

         PanelistManager.getInstance().startEmailChangeProcess(panelist, newEmail, confirmUrl, panelPortalUrl,
               localeString);

         // The confirm-message field receives already formatted text that includes the new
         // address, not a message key.
         panelForm.setConfirmMessageKey(Utilities.getMessage("panelPortal.changeEmailMessage", newEmail, localeString));
         return prepareForward(mapping, request, infoForward, null, null);
      }

      // Without an email change the result is the info page through a redirect, still logged in
      // with this pid.
      return prepareInfoRedirect(mapping, request, "panelPortal.info.accountChanged", true, panelId, pid);
   }

   public ActionForward changePassword(ActionMapping mapping, ActionForm form, HttpServletRequest request,
         HttpServletResponse response) {

      PanelPortalForm panelForm = (PanelPortalForm) form;
      long panelId = panelForm.getPanelId();
      long pid = panelForm.getPid();

      // Public action, so the panelist is loaded from the pid in the request; an unknown id goes
      // back to the login page.
      Panelist panelist = PanelistManager.getInstance().getPanelist(pid);
      if (panelist == null) {
         return viewLogin(mapping, panelForm, request, response);
      }

      // All expiry, key and password checks live in validatePwChange; any message returned keeps
      // the user on the change-password page.
      ActionMessages messages = validatePwChange(mapping, request, panelForm, panelist);
      if (messages != null && messages.size() > 0) {
         return prepareForward(mapping, request, changePasswordForward, null, messages);
      }

      // Clearing the request key makes the emailed link unusable a second time, and resetting the
      // login count to 0 unlocks an account that checkLogin had locked after failed logins.
      panelist.setPassword(PasswordEncrypter.encrypt(panelForm.getPassword()));
      panelist.setPwChangeRequestKey("");
      panelist.setLoginCount(0);

      PanelistManager.getInstance().updatePanelist(panelist);

      if (log.isInfoEnabled()) {
         log.info("Panelist " + panelForm.getPid() + " (" + panelist.getEmail() + ") has changed password.");
      }

      return prepareInfoRedirect(mapping, request, "panelPortal.info.passwordChanged", true, panelId, pid);
   }

   /**
    * Checks run in order: an expired request or a wrong key returns at once with one error, and
    * only then are the password fields checked, with all field errors gathered. Example with a
    * minimum length of 8 and both fields "abc": two min-length errors, one per field, and no
    * mismatch error.
    */
   private ActionMessages validatePwChange(ActionMapping mapping, HttpServletRequest request, PanelPortalForm form,
         Panelist panelist) {

      ActionMessages messages = new ActionMessages();

      String password = form.getPassword();
      String confirmedPassword = form.getConfirmedPassword();
      int minPasswordLength = PanelSettings.getMinPasswordLength();
      long longTime = TimeUtil.getLongTime();

      if (panelist.getLastSurveyDate() < longTime) {
         log.debug("PanelPortalAction.validatePwChangeInput(): Change password request for panelist "
               + panelist.getEmail() + " has expired.");
         addUserErrorMessage(messages, "panelPortal.error.pwChangeRequestExpired");
         return messages;
      }

      String requestKey = form.getPwChangeRequestKey();
      // The key must be present in the form and equal the key stored by sendPasswordRequest.
      if (Utilities.isNullOrEmpty(requestKey) || requestKey.equals(panelist.getPwChangeRequestKey()) == false) {
         addUserErrorMessage(messages, "panelPortal.error.pwChangeRequestInvalid");
         return messages;
      }

      // The minimum length is passed as the message argument so the error can show it.
      if (Utilities.isNullOrEmpty(password) || password.length() < minPasswordLength) {
         addFieldError(messages, "panelPortal.error.passwordMinLength", "password", minPasswordLength + "");
      }

      if (Utilities.isNullOrEmpty(confirmedPassword) || confirmedPassword.length() < minPasswordLength) {
         addFieldError(messages, "panelPortal.error.passwordMinLength", "confirmedPassword", minPasswordLength + "");
      }

      // Added on top of any length errors, so a short and different pair gets both kinds of
      // message.
      if (password.equals(form.getConfirmedPassword()) == false) {
         addFieldError(messages, "panelPortal.error.passwordMustMatchConfirm", "password", null);
      }

      return messages;
   }

   /**
    * Registers a new panelist who must verify the email address before the first login.
    */
   public ActionForward newPanelist(ActionMapping mapping, ActionForm form, HttpServletRequest request,
         HttpServletResponse response) {

      PanelPortalForm panelForm = (PanelPortalForm) form;
      long panelId = panelForm.getPanelId();

      // Any validation error returns to the registration page before an account is built.
      ActionMessages messages = validateRegistration(panelForm);
      if (messages != null && messages.size() > 0) {
         return prepareForward(mapping, request, newPanelistForward, null, messages);
      }

      // register panelist
      PanelistAccount account = buildPanelistRegistration(panelForm);
      String confirmUrl = buildConfirmUrl(mapping, request, panelId);
      String panelPortalUrl = PanelPortalUtil.getPanelPortalUrl(mapping, request, panelId);
      String localeString = getLocaleString(request);
      // 0 means the verification email went out; any other code is turned into a message by
      // getRegistrationMessages, for example 2 gives emailAlreadyExists.
      int result = PanelistManager.getInstance().startVerificationProcess(account, confirmUrl, panelPortalUrl,
            localeString);

      if (result != 0) {
         // The registration message goes in as a user message and the validation messages, empty
         // at this point, as field errors.
         return prepareForward(mapping, request, newPanelistForward, getRegistrationMessages(result), messages);
      }

      if (log.isInfoEnabled()) {
         log.info("New panelist " + account.getEmail() + " has registered. Waiting for email verification.");
      }

      // pid 0 because the panelist is not logged in until the emailed link is confirmed.
      return prepareInfoRedirect(mapping, request, "panelPortal.confirmMessage", false, panelId, 0);
   }

   public ActionForward confirmPanelist(ActionMapping mapping, ActionForm form, HttpServletRequest request,
         HttpServletResponse response) {

      // key and upid come from the confirmation link as plain request parameters, defaulting to an
      // empty string and 0 when missing.
      String keyValue = Util.getRequestStringValue(request, "key", "");
      long upid = Util.getRequestLongValue(request, "upid", 0);

      // The empty Panelist is passed in, and on success its panel id, id and email are read from
      // it, so the call is expected to fill it.
      Panelist panelist = new Panelist();
      int result = PanelistManager.getInstance().completeVerificationProcess(panelist, upid, keyValue);

      if (result != 0) {
         return prepareForward(mapping, request, loginForward, getRegistrationMessages(result), null);
      }

      long panelId = panelist.getPanelId();
      long id = panelist.getId();

      // Logged in
      markLoggedIn(request, id);

      if (log.isInfoEnabled()) {
         log.info("New panelist email '" + panelist.getEmail() + "' has been verified. ");
      }

      return prepareRedirect(mapping, request, "panelPortal_do", new String[][] { { "action", "viewEditProfile" },
            { "pid", id + "" }, { "panelId", panelId + "" } });
   }

   public ActionForward confirmEmailChange(ActionMapping mapping, ActionForm form, HttpServletRequest request,
         HttpServletResponse response) {

      PanelPortalForm panelForm = (PanelPortalForm) form;
      long panelId = panelForm.getPanelId();
      long pid = panelForm.getPid();
      // The confirmation key arrives as the ekey request parameter, an empty string when missing.
      String keyValue = Util.getRequestStringValue(request, "ekey", "");

      int result;
      // Nonzero codes are reported on the login page, using the same message mapping as
      // registration.
      result = PanelistManager.getInstance().completeEmailChangeProcess(pid, keyValue);
      if (result != 0) {
         return prepareForward(mapping, request, loginForward, getRegistrationMessages(result), null);
      }

      // Loaded again after the change, so the logged email is the newly confirmed one.
      Panelist panelist = PanelistManager.getInstance().getPanelist(pid);
      if (log.isInfoEnabled()) {
         log.info("Panelist " + pid + " has changed email to '" + panelist.getEmail() + "'");
      }

      // Redirects to the survey list; this action is public, so whether the page then shows
      // depends on an existing session login.
      return prepareRedirect(mapping, request, "panelPortal_do", new String[][] { { "action", "viewPanelistPortal" },
            { "panelId", panelId + "" }, { "pid", pid + "" } });
   }

   public ActionForward loginPanelist(ActionMapping mapping, ActionForm form, HttpServletRequest request,
         HttpServletResponse response) {

      PanelPortalForm panelForm = (PanelPortalForm) form;
      long panelId = panelForm.getPanelId();

      ActionMessages messages = new ActionMessages();

      if (!PanelManager.getInstance().isPanelActive(panelId)) {
         panelForm.setHideNewPanelistLink(true);
         addUserInfoMessage(messages, "panelPortal.info.portalNotExisting", null);
         return prepareForward(mapping, request, loginForward, messages, null);
      }

      String login = panelForm.getLogin();
      PanelistManager panelManager = PanelistManager.getInstance();
      // Looked up by panel and email, so the same address can belong to different panelists on
      // different panels; a null result is handled in checkLogin.
      Panelist panelist = panelManager.getPanelistByEmail(panelId, login);

      ActionMessages msgs = new ActionMessages();
      // checkLogin reports failures into its own message list, returned as field errors to the
      // login page.
      boolean ok = checkLogin(msgs, panelForm, panelist);
      if (!ok) {
         return prepareForward(mapping, request, loginForward, null, msgs);
      }

      // Mark as logged in
      markLoggedIn(request, panelist.getId());

      if (log.isInfoEnabled()) {
         log.info("Panelist " + panelist.getId() + " (" + panelist.getEmail() + ") has logged in.");
      }

      // A redirect rather than a forward, so the survey list is loaded by a new request that
      // passes execute's session check.
      return prepareRedirect(mapping, request, "panelPortal_do", new String[][] { { "action", "viewPanelistPortal" },
            { "pid", panelist.getId() + "" }, { "panelId", panelId + "" } });
   }

   /*
    * Logs out a panelist by removing panelistId from session and evicting panelist from cache.
    */
   public ActionForward logoutPanelist(ActionMapping mapping, ActionForm form, HttpServletRequest request,
         HttpServletResponse response) {

      PanelPortalForm panelForm = (PanelPortalForm) form;

      // Only the attribute is removed; the session itself stays, and restoreLoginFromSession then
      // finds no login.
      request.getSession().removeAttribute("panelistId");
      // The cache entry is dropped so the next load reads the panelist from storage.
      PanelistManager.getInstance().evictPanelistCache(panelForm.getPid());

      if (log.isInfoEnabled()) {
         log.info("Panelist " + panelForm.getPid() + " has logged out");
      }

      return prepareForward(mapping, request, loginForward, null, null);
   }

   /**
    * <p>
    * When user wants to unsubscribe, status is set to "unsubscribed". When user wants to subscribe again, status is
    * set back to "enabled".
    * </p>
    */
   public ActionForward unsubscribePanelist(ActionMapping mapping, ActionForm form, HttpServletRequest request,
         HttpServletResponse response) {

      PanelPortalForm panelForm = (PanelPortalForm) form;
      long panelId = panelForm.getPanelId();
      long pid = panelForm.getPid();

      // prepare forward message and change status
      String msg = null;
      Panelist panelist = PanelistManager.getInstance().getPanelist(pid);
      // Toggles status: 0 becomes 1, unsubscribed, and any other value becomes 0, subscribed, with
      // a matching message for each direction.
      if (panelist.getStatus() == 0) {
         panelist.setStatus(1);
         msg = "panelPortal.info.isUnsubscribed";
         if (log.isInfoEnabled()) {
            log.info("Panelist " + panelForm.getPid() + " (" + panelist.getEmail() + ")" + "has unsubscribed from panel "
                  + panelForm.getPanelId());
         }
      }
      else {
         panelist.setStatus(0);
         msg = "panelPortal.info.isResubscribed";
         if (log.isInfoEnabled()) {
            log.info("Panelist " + panelForm.getPid() + " (" + panelist.getEmail() + ") has re-subscribed to panel "
                  + panelForm.getPanelId());
         }
      }
      // One update saves whichever status was chosen above.
      PanelistManager.getInstance().updatePanelist(panelist);

      return prepareInfoRedirect(mapping, request, msg, true, panelId, pid);
   }

   /**
    * Unsubscribes the panelist identified by the panel id, panelist id and profile ticket parameters.
    */
   public ActionForward unsubscribe(ActionMapping mapping, ActionForm form, HttpServletRequest request,
         HttpServletResponse response) {

      // -1 stays only if parsing fails; a missing or non-numeric panelId or panelistId throws
      // NumberFormatException, caught below.
      long panelId = -1;
      long panelistId = -1;
      try {
         panelId = Long.valueOf(request.getParameter("panelId"));
         panelistId = Long.valueOf(request.getParameter("panelistId"));
      }
      catch (NumberFormatException exception) {
         // Returning null sends no forward, so the request ends without a page.
         return null;
      }
      // Works without a login: the profile ticket, compared with the panelist's stored ticket, is
      // what authorises the change.
      String ticket = request.getParameter("profileTicket");

      // prepare forward message and change status
      String msg = null;
      Panelist panelist = PanelistManager.getInstance().getPanelist(panelistId);

      // Requires a known panelist and an exactly matching ticket, and only ever sets status 1;
      // unlike unsubscribePanelist it never resubscribes.
      if (panelist != null && ticket != null && panelist.getProfileTicket().equals(ticket)) {
         panelist.setStatus(1);
         msg = "panelPortal.info.isUnsubscribed";
         if (log.isInfoEnabled()) {
            log.info("Panelist " + panelistId + " (" + panelist.getEmail() + ") has unsubscribed.");
         }
      }
      else {
         // unknown panelist or ticket mismatch
         return null;
      }
      
      PanelistManager.getInstance().updatePanelist(panelist);

      // Uses the panelId from the request together with the panelist id for the info redirect.
      return prepareInfoRedirect(mapping, request, msg, true, panelId, panelistId);
   }

   public ActionForward deleteProfile(ActionMapping mapping, ActionForm form, HttpServletRequest request,
         HttpServletResponse response) {

      PanelPortalForm panelForm = (PanelPortalForm) form;
      long panelId = panelForm.getPanelId();
      long pid = panelForm.getPid();

      // Delete the panelist
      Panelist panelist = PanelistManager.getInstance().getPanelist(pid);
      // The name is read before deletion so it can still be logged afterwards.
      String panelName = panelist.getName();
      // The panel's owner is looked up by id with the system user and passed to the delete call.
      long panelOwnerId = PanelManager.getInstance().getUserIdForPanel(panelId);
      User2 panelOwner = UserManager.getUserById(SystemGlobals.getSystemUser(), panelOwnerId);
      PanelistManager.getInstance().deletePanelist(panelOwner, panelId, pid);

      if (log.isInfoEnabled()) {
         log.info("Panelist " + panelName + ", id " + pid + " (" + panelist.getEmail()
               + ") has deleted his/hers profile. Panel " + panelId);
      }

      // pid 0 on the info redirect, as the panelist no longer exists.
      return prepareInfoRedirect(mapping, request, "panelPortal.deleteProfile.done", false, panelId, 0);
   }

   public ActionForward sendPasswordRequest(ActionMapping mapping, ActionForm form, HttpServletRequest request,
         HttpServletResponse response) throws Exception {

      PanelPortalForm panelForm = (PanelPortalForm) form;
      long panelId = panelForm.getPanelId();
      String login = panelForm.getLogin();
      // Surrounding spaces are trimmed so a pasted address still matches; a null login is passed
      // on unchanged.
      if (login != null) {
         login = login.trim();
      }

      Panelist panelist = PanelistManager.getInstance().getPanelistByEmail(panelId, login);
      // An unknown login is reported as an error on the login field and no email is sent.
      if (panelist == null) {
         ActionMessages messages = new ActionMessages();
         addFieldError(messages, "panelPortal.newPW.loginError", "login", null);
         if (log.isInfoEnabled()) {
            log.info("New password request: invalid login " + login + " for panel " + panelId);
         }
         return prepareForward(mapping, request, forgotPasswordForward, null, messages);
      }

      // Generate new password change request key
      String key = RandomCodeGenerator.randomCode(8);
      long expirationTime = TimeUtil.getLongTime();
      // The expiry is now plus the configured minutes, in the millisecond unit the 60000 factor
      // implies; with 30 minutes that adds 30 × 60000 = 1,800,000.
      expirationTime += PanelSettings.getPasswordChangeExpirationMinutes() * 60000L;

      panelist.setPwChangeRequestKey(key);
      // The expiry is kept in the last-survey-date field, where viewChangePassword and
      // validatePwChange compare it with the current time.
      panelist.setLastSurveyDate(expirationTime);

      // Saved before the email is built, so the link sent always matches the stored key.
      PanelistManager.getInstance().updatePanelist(panelist);

      // Compose an email body and send
      String localeString = getLocaleString(request);
      String subject = Utilities.getMessage("panelPortal.newPW.subject", localeString);
      // The reset URL is built from the panelist, whose new key is set just above.
      String pwChangeUrl = PanelPortalUtil.getPanelPortalPwChangeUrl(mapping, request, panelist);
      String br = "<br>";
      StringBuffer content = new StringBuffer();
      content.append(Utilities.getMessage("panelPortal.newPW.message", localeString));
      content.append(br).append(br);
      content.append(Utilities.getMessage("panelPortal.newPW.loginName", localeString)).append(" ").append(login);
      content.append(br).append(br);
      content.append(Utilities.getMessage("panelPortal.newPW.linkToChange", localeString)).append(":");
      content.append(br);
      // The body is HTML: intro text, the login name and the change link, joined by line breaks.
      content.append("<a href=\"" + pwChangeUrl + "\">").append(pwChangeUrl).append("</a>");
      // The sender address and display name are both derived from the panelist's login.
      String fromAddress = Utilities.toEmailAddress(login);
      String fromName = Utilities.toEmailDisplayName(fromAddress);

      // Send email
      EmailManager em = new EmailManager(SystemGlobals.getCharacterEncoding());
      Email email = em.createEmail(fromName, fromAddress, subject, content.toString(), "text/html");
      String personalName = panelist.getName();
      // Falls back to the login as display name when the panelist has no name.
      if (personalName == null) {
         personalName = login;
      }
      // The panelist's login email is the recipient.
      email.setRecipient(login, personalName);

      em.sendEmail(email);

      if (log.isInfoEnabled()) {
         log.info("Panelist " + panelist.getId() + " (" + panelist.getEmail() + ") has requested new password.");
      }

      // A redirect to the info page telling the user the link was sent; pid 0 since nobody is
      // logged in.
      return prepareInfoRedirect(mapping, request, "panelPortal.newPW.pwChangeLinkSent", true, panelId, 0);
   }

   /**
    * <p>
    * Writes the sign-up survey id of the requested panel to the response.
    * </p>
    * 
    * @return always returns null
    */
   public ActionForward getProfileSurveyId(ActionMapping mapping, ActionForm form, HttpServletRequest request,
         HttpServletResponse response) throws IOException {

      // Writes the id as plain text to the response instead of rendering a page; a missing panelId
      // is read as 0.
      PrintWriter writer = response.getWriter();
      long panelId = Util.getRequestLongValue(request, "panelId", 0);
      long surveyId = PanelPortalUtil.getSignUpSurveyId(panelId);
      writer.print("" + surveyId);
      writer.flush();

      // A null ActionForward tells Struts the response is complete, so no view is rendered.
      return null;
   }

   /*
    * Put pid to session and set last login date
    */
   private void markLoggedIn(HttpServletRequest request, long pid) {

      // A new session id, so a session id set before the login is not kept.
      if (request.getSession(false) != null) request.changeSessionId();
      // The id is stored as a Long, the type restoreLoginFromSession casts to.
      request.getSession().setAttribute("panelistId", Long.valueOf(pid));
      PanelistManager panelManager = PanelistManager.getInstance();
      Panelist panel = panelManager.getPanelist(pid);
      // Each login stamps the current time as the panelist's verification date and saves it.
      panel.setVerificationDate(TimeUtil.getLongTime());
      panelManager.updatePanelist(panel);
   }

   /**
    * Actions that run without a session login: login, registration and confirmation, password
    * reset, info, profile preview, the survey-id lookup and ticket-based unsubscribe. Any other
    * name, including a misspelled one, needs a login.
    */
   private boolean isPublicAction(String action) {

      // No action at all counts as public.
      if (action == null) {
         return true;
      }

      if (action.equals("viewLogin")) {
         return true;
      }
      if (action.equals("loginPanelist")) {
         return true;
      }
      if (action.equals("viewNewPanelist")) {
         return true;
      }
      if (action.equals("newPanelist")) {
         return true;
      }
      if (action.equals("confirmPanelist")) {
         return true;
      }
      if (action.equals("confirmEmailChange")) {
         return true;
      }
      if (action.equals("viewForgotPassword")) {
         return true;
      }
      if (action.equals("sendPasswordRequest")) {
         return true;
      }
      if (action.equals("viewChangePassword")) {
         return true;
      }
      if (action.equals("changePassword")) {
         return true;
      }
      if (action.equals("getProfileSurveyId")) {
         return true;
      }
      if (action.equals("viewInfo")) {
         return true;
      }
      if (action.equals("previewProfileForm")) {
         return true;
      }
      if (action.equals("unsubscribe")) {
         return true;
      }

      return false;
   }

   /**
    * Copies a logged-in panelist id from the session into the form and returns whether one was
    * found.
    */
   private boolean restoreLoginFromSession(PanelPortalForm form, HttpServletRequest request) {

      HttpSession session = request.getSession();
      long pidTmp = -1;

      // The cast requires the attribute to be a Long, as markLoggedIn stores it.
      Long pidLong = (Long) session.getAttribute("panelistId");
      if (pidLong == null) {
         return false;
      }

      pidTmp = pidLong.longValue();
      // 0 or a negative id counts as not logged in.
      if (pidTmp <= 0) {
         return false;
      }

      form.setPid(pidTmp);

      return true;
   }

   /**
    * Builds the registration request from the form; the password is encrypted here, so the plain
    * value never leaves this method.
    */
   private PanelistAccount buildPanelistRegistration(PanelPortalForm form) {

      PanelistAccount account = new PanelistAccount();
      account.setPanelId(form.getPanelId());
      account.setName(Utilities.sanitize(form.getName()));
      account.setEmail(Utilities.sanitize(form.getEmail()));

      String password = PasswordEncrypter.encrypt(form.getPassword());
      account.setPassword(password);

      return account;
   }

   /**
    * Absolute URL made of the system URL, the action path for confirmPanelist and panelId; the key
    * and upid that confirmPanelist reads are not added here.
    */
   private String buildConfirmUrl(ActionMapping mapping, HttpServletRequest request, long panelId) {

      String url = Util.createUrl(mapping, "panelPortal_do", new String[][] { { "action", "confirmPanelist" } });
      StringBuffer fullUrl = new StringBuffer(Util.getSystemUrl(request));
      fullUrl.append(url);
      Util.addUrlParameter(fullUrl, "panelId", panelId + "", false);

      return fullUrl.toString();
   }

   /**
    * Absolute URL for confirmEmailChange with panelId and pid; the ekey parameter that action
    * reads is not added here.
    */
   private String buildEmailChangeUrl(ActionMapping mapping, HttpServletRequest request, long panelId, long pid) {

      String url = Util.createUrl(mapping, "panelPortal_do", new String[][] { { "action", "confirmEmailChange" } });
      StringBuffer fullUrl = new StringBuffer(Util.getSystemUrl(request));
      fullUrl.append(url);
      Util.addUrlParameter(fullUrl, "panelId", panelId + "", false);
      Util.addUrlParameter(fullUrl, "pid", pid + "", false);

      return fullUrl.toString();
   }

   /**
    * Extends the profile survey's stop date, then releases the survey's lock.
    */
   private void saveProfileSurvey(SurveyProxy survey) {

      PanelManager.getInstance().extendSurveyStopDate(survey);

      // Runs after the update, once the survey needs no further change in this request.
      survey.releaseLock();
   }

   /**
    * Order matters: an unknown panelist fails first, then a locked account, then a wrong password;
    * only a full success resets the failure count.
    */
   private boolean checkLogin(ActionMessages messages, PanelPortalForm form, Panelist panelist) {

      if (panelist == null) {
         addUserWarningMessage(messages, "login.error.loginFailed");
         return false;
      }

      int maxLoginAttempts = PanelSettings.getLoginMaxAttempts();
      // A panelist at or above the limit is refused before the password is checked; with a limit
      // of 5 and a count of 5, even the right password fails.
      if (maxLoginAttempts <= panelist.getLoginCount()) {
         addUserWarningMessage(messages, "panelPortal.accountLocked");
         return false;
      }

      // PasswordEncrypter.check compares the stored encrypted password with the typed one.
      if (PasswordEncrypter.check(panelist.getPassword(), form.getPassword()) == false) {
         addUserWarningMessage(messages, "login.error.loginFailed");
         // Increment login count & deactivate if at limit
         PanelistManager.getInstance().deactivatePanelist(panelist);
         // The attempt count, read after deactivatePanelist, is shown with the limit only once it
         // exceeds 1, so a first failure gets just the generic message.
         if (1 < panelist.getLoginCount()) {
            addUserWarningMessage(messages, "panelPortal.invalidLogins", panelist.getLoginCount() + "",
                  maxLoginAttempts + "");
         }
         return false;
      }

      // A correct password resets the failure count to 0 and saves it.
      panelist.setLoginCount(0);

      PanelistManager.getInstance().updatePanelist(panelist);

      return true;
   }

   /**
    * Locale precedence: the Struts locale in the session, then the request's locale, then the
    * system language.
    */
   private String getLocaleString(HttpServletRequest request) {

      Locale locale = (Locale) request.getSession().getAttribute(Globals.LOCALE_KEY);
      if (locale != null) {
         return locale.toString();
      }

      locale = request.getLocale();
      if (locale != null) {
         return locale.toString();
      }

      return SystemGlobals.getLanguage();
   }

   /**
    * Returns the unavailable key when the profile form was never created, is disabled, or its
    * survey cannot be found; null means the form can be shown.
    */
   private String getProfileUnavailableKey(Panel2 panel) {

      String messageKey = "panelPortal.profileForm.unavailable";
      // if panel profile is not created...
      if (panel.getStartDate() <= 0) {
         return messageKey;
      }

      // if panel profile is deactivated...
      if (!panel.isEnabled()) {
         return messageKey;
      }

      // if panel profile survey is not created...
      SurveyProxy survey = SurveyManager2.getSurvey(SystemGlobals.getSystemUser(), panel.getStartDate());
      // The survey is looked up with the system user by the panel's start date; a missing survey
      // also makes the form unavailable.
      if (survey == null) {
         return messageKey;
      }

      return null;
   }

   /**
    * Turns a result code from the panelist manager into one message: 1–2 are info, 3–5 errors, 6–7
    * warnings.
    */
   private ActionMessages getRegistrationMessages(int errorCode) {

      ActionMessages messages = new ActionMessages();

      switch (errorCode) {
      case 1:
         addUserInfoMessage(messages, "panel.status.emailInvalid", null);
         break;
      case 2:
         addUserInfoMessage(messages, "panel.status.emailAlreadyExists", null);
         break;
      case 3:
         addUserErrorMessage(messages, "global.error.emailNotSent");
         break;
      case 4:
         addUserErrorMessage(messages, "panel.status.unverifiedPanelistNotFound");
         break;
      case 5:
         addUserErrorMessage(messages, "panel.status.panelistNotFound");
         break;
      case 6:
         addUserWarningMessage(messages, "panel.status.registrationKeyMatchFailure");
         break;
      case 7:
         addUserWarningMessage(messages, "panel.status.panelDoesNotExist");
         break;
      // 0 and any unknown code give an empty message list.
      default:
         break;
      }

      return messages;
   }

   /**
    * Collects every registration error in one pass, so the user sees all problems at once.
    */
   private ActionMessages validateRegistration(PanelPortalForm form) {

      ActionMessages messages = new ActionMessages();

      if (Utilities.isNullOrEmpty(form.getName())) {
         addFieldError(messages, "panelPortal.error.nameRequired", "name", null);
      }

      if (!Utilities.isValidEmail(form.getEmail())) {
         addFieldError(messages, "panelPortal.error.emailNotValid", "email", null);
      }

      if (Utilities.isNullOrEmpty(form.getPassword())) {
         addFieldError(messages, "panelPortal.error.passwordRequired", "password", null);
      }

      // Compared even when the password is empty, so an empty password with a non-empty
      // confirmation gets both the required and the mismatch error.
      if (!form.getPassword().equals(form.getConfirmedPassword())) {
         addFieldError(messages, "panelPortal.error.passwordMustMatchConfirm", "password", null);
      }

      int minPasswordLength = PanelSettings.getMinPasswordLength();
      // An empty password also fails this check whenever the minimum length is above 0.
      if (form.getPassword().length() < minPasswordLength) {
         addFieldError(messages, "panelPortal.error.passwordMinLength", "password", minPasswordLength + "");
      }

      return messages;
   }

   /**
    * Unlike registration, the password is optional here; checks apply only to what was entered.
    */
   private ActionMessages validateEditAccount(PanelPortalForm form) {

      ActionMessages messages = new ActionMessages();

      // An HTML check is run only on a name that is present, so a missing name gives just one
      // error.
      if (Utilities.isNullOrEmpty(form.getNewName())) {
         addFieldError(messages, "panelPortal.error.nameRequired", "newName", null);
      }
      else if (Util.containsHtmlCharacters(form.getNewName())) {
         addFieldError(messages, "global.error.HTMLCharactersNotAllowed", "newName", null);
      }

      if (!Utilities.isValidEmail(form.getLogin())) {
         addFieldError(messages, "panelPortal.error.emailNotValid", "login", null);
      }

      String password = form.getPassword();
      // Two empty fields match, which is how a name-only change passes.
      if (!password.equals(form.getConfirmedPassword())) {
         addFieldError(messages, "panelPortal.error.passwordMustMatchConfirm", "password", null);
      }

      int minPasswordLength = PanelSettings.getMinPasswordLength();
      // The minimum length applies only to a non-empty new password.
      if (Utilities.isNullOrEmpty(password) == false && password.length() < minPasswordLength) {
         addFieldError(messages, "panelPortal.error.passwordMinLength", "password", minPasswordLength + "");
      }

      return messages;
   }

   /**
    * If panelist has unsubscribed or if panelist has never filled profile form or it is outdated, an info message
    * will be added. An empty separator message is added in case that both conditions occur.
    */
   private ActionMessages getProfileStatusMessages(Panelist panelist, long protocolTimeStamp, boolean isProfileEnabled) {

      // Tracks whether the unsubscribed message came first, so a separator can be put before a
      // second message.
      boolean unsubscribedMessageAdded = false;
      ActionMessages messages = new ActionMessages();

      // check if is unsubscribed
      if (panelist.getStatus() == 1) {
         addUserInfoMessage(messages, "panelPortal.info.isUnsubscribed", null);
         unsubscribedMessageAdded = true;
      }

      // Profile checks run only for a created, enabled profile form; start date 0 or less, or a
      // disabled one, adds no profile message.
      if (protocolTimeStamp > 0 && isProfileEnabled) {
         // check if profile changed since last update
         SurveyProxy survey = SurveyManager2.getSurvey(SystemGlobals.getSystemUser(), protocolTimeStamp);
         long passwordChangeDate = panelist.getPasswordChangeDate();
         // The panelist's password-change date is what these checks compare; 0 or less gives the
         // missing-details message.
         if (passwordChangeDate <= 0) {
            if (unsubscribedMessageAdded) {
               addUserInfoMessage(messages, "panelPortal.info.empty", null);
            }
            addUserInfoMessage(messages, "panelPortal.info.profileDetailsMissing", null);
         }
         else if (survey != null && passwordChangeDate < survey.getLastModified()) {
            if (unsubscribedMessageAdded) {
               addUserInfoMessage(messages, "panelPortal.info.empty", null);
            }
            addUserInfoMessage(messages, "panelPortal.info.signUpChanged", null);
         }
      }

      return messages;
   }

}
