/*
 * Serves the admin pages for one invitation's invitee records: listing, adding, editing, deleting,
 * resending reminders and exporting. execute checks survey access first. When the request names
 * both an invitation and a survey, it also checks a survey permission. It then redirects away when
 * no logger name is configured, and otherwise passes control to the superclass execute. Each
 * handler checks a feature flag and then takes one of two shapes. View methods fill the
 * InviteeForm through prepareForm (mode data) and populateSuperForm (menu, breadcrumbs, header)
 * and forward to a page. Action methods validate the posted form, call InvitationManager,
 * Invitation or InvitationSender, and redirect. The form is the shared state: view methods seed
 * its defaults, and the posted form carries them back.
 */
package com.bridalix.survey.view.admin.invitation;

import app.notify.ItemCollection;
import notify.QuestionRegistry;
import app.notify.Setting;

import errors.RequestException;

import exception.ServiceException;

import strings.StringTable;

import com.bridalix.survey.bean.ResourceBean;
import com.bridalix.survey.business.AccessControl;
import com.bridalix.survey.business.LookupCache;
import com.bridalix.survey.business.SurveyManager;
import com.bridalix.survey.business.SurveyResourceService;
import com.bridalix.survey.business.SurveyException;
import com.bridalix.survey.business.Survey;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.User;
import com.bridalix.survey.business.invitation.ExportSettings;
import com.bridalix.survey.business.invitation.Invitation;
import com.bridalix.survey.business.invitation.InvitationManager;
import com.bridalix.survey.business.invitation.InvitationSender;
import com.bridalix.survey.business.invitation.InvitationTemplates;
import com.bridalix.survey.business.invitation.Invitee;
import com.bridalix.survey.util.ByteArrayTokenizer;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.admin.AdminActionForm;
import com.bridalix.survey.view.admin.AdminDispatchAction;
import com.bridalix.survey.view.admin.AdminTableBuilder;
import com.bridalix.survey.view.admin.ActionMenuBuilder;
import com.bridalix.survey.view.admin.AdminViewUtils;
import com.bridalix.survey.view.admin.ImportHelper;
import com.bridalix.survey.view.util.MenuList;
import com.bridalix.survey.view.util.MenuListItem;
import com.bridalix.survey.view.util.TableBean;
import com.bridalix.survey.view.util.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessages;
import org.apache.struts.action.ActionRedirect;

/**
 * Handles request from the user to view, add, edit, and delete
 * invitation invitee records.
 */
public class InviteeAction extends AdminDispatchAction {  
  /**
   * Class-wide logger. Success-path log lines are wrapped in isInfoEnabled so the string
   * concatenation is skipped when info logging is off. Access-denied lines are logged without that
   * guard.
   */
  private static final Logger LOG = 
    Logger.getLogger (StringTable.getString(244419));
  // -- Forwards --  
  private static final String RESEND_FORWARD = "resend";
  private static final String INVITATION_PARAM = "invitation";
  private static final String ADD_INVITEES_FORWARD = "addInvitees";
  private static final String LIST_INVITEES_FORWARD = "listInvitees";
  private static final String RESEND_INVITATION_FORWARD = "resendInvitation";
  private static final String EDIT_INVITEE_FORWARD = "editInvitee";
  private static final String EXPORT_INVITEES_FORWARD = "exportInvitees";
  private static final String DELETE_INVITEES_FORWARD = "deleteInvitees";
  // -- Modes --  
  // add - View the add invitees page.  
  private static final int MODE_ADD = 1;
  /**
   * Selects validateForm's add-invitees checks. It shares one int space with the MODE_ values, so
   * it must stay distinct from MODE_RESEND and MODE_EXPORT, which validateForm also switches on.
   */
  private static final int VALIDATE_ADD = 2;
  // list - View a list of invitees.  
  private static final int MODE_LIST = 3;
  // resend - Resend the invitations.  
  private static final int MODE_RESEND = 4;
  // edit - Edit an invitee.  
  private static final int MODE_EDIT = 5;
  // export - Display export screen.  
  private static final int MODE_EXPORT = 6;
  // delete - Delete selected invitees.  
  private static final int MODE_DELETE = 7;
  // -- Sub-forwards --  
  private static final String INVITEES_FORWARD = "invitees";
  // -- Parameters --  
  private static final String INVITEE_LIST_IDS_PARAM = "inviteeListIds";
  private static final String SAMPLE_DEFINITION_IDS_PARAM = "sampleDefinitionIds";
  private static final String INVITEE_IMPORT_FILE_PARAM = "inviteeImportFile";
  private static final String INVITEE_IMPORT_URL_PARAM = "inviteeImportURL";
  private static final String REMINDER_SUBJECT_PARAM = "reminderSubject";
  private static final String REMINDER_MESSAGE_PARAM = "reminderMessage";
  private static final String FROM_EMAIL_PARAM = "fromEmail";
  private static final String FROM_NAME_PARAM = "fromName";
  private static final String INVITEE_EMAIL_PARAM = "inviteeEmail";
  private static final String EXPORT_EMAIL_PARAM = "exportEmail";
  private static final String DELIMITER_ENTERED_PARAM = "delimiterEntered";
  private static final String DELIMITER_IN_FILE_PARAM = "delimiterInFile";
  private static final String INVITEE_ATTRIBUTES_PARAM = "inviteeAttributes";
  // -- Limits --  
  private static final int MAX_NAME_LENGTH = 30;
  /**
   * Upper bound for each attribute value in validateAttributes. MAX_NAME_LENGTH bounds attribute
   * names, and the shortened names shown in its error messages keep MAX_NAME_LENGTH - 10 = 20
   * characters.
   */
  private static final int MAX_ATTRIBUTES_LENGTH = 255;

  // -- AdminDispatchAction implementation --  
  public ActionForward execute 
    (ActionMapping mapping, ActionForm form, 
     HttpServletRequest request, HttpServletResponse response) 
    throws Exception {
    // The form's invitation and survey ids drive every gate below. An id of zero or less skips the
    // survey permission check further down.
    InviteeForm iform = (InviteeForm)form;
    long invitationId = iform.getInvitationId();
    long surveyId = iform.getSurveyId();
    // Set the context.  
    User user = AdminViewUtils.getCurrentUser (request);
    
    // The survey is fetched for the current user so isAccessDenied can judge that pair. A denial
    // leaves through the primary forward before any other check runs.
    Survey survey = SurveyManager.getSurvey (user, surveyId);
    if ((AdminViewUtils.isAccessDenied (user, survey)))
      return forwardPrimary (mapping, request, response, iform);
    // The extra survey permission check runs only when both ids are positive. A request without an
    // invitation id reaches the superclass with only the access check above.
    if ((invitationId > 0) && (surveyId > 0)) {
      boolean hasAccess = SurveyManager.hasSurveyPermission 
        (user, surveyId, 5);
      if (!hasAccess) {
        if (LOG.isInfoEnabled()) {
          LOG.info 
            (buildUserLabel (user) + 
             StringTable.getString(488041) + invitationId + 
             StringTable.getString(457341)); 
        }
        // Missing permission ends at the tertiary forward, the same exit every handler below uses
        // when feature access is missing.
        return forwardTertiary (mapping, request, response, iform);
      }
    }
    // If no logger name is configured, redirect the user.  
    if (Utilities.isNullOrEmpty (SystemGlobals.getLoggerName ())) {

      // Two name/value pairs become query parameters of the redirect URL. The survey id is turned
      // into text by concatenating it with an empty string.
      String[][] params = new String[][] {
        {StringTable.getString(480859),StringTable.getString(405559)},
        {StringTable.getString(-23318), surveyId + ""}};
      return createRedirectNoFlag 
        (mapping, 
         request, 
         Util.createUrl (mapping, StringTable.getString(405544), params), 
         StringTable.getString(488087)); 
    }
  
    // Reached only after every gate passes. The superclass execute receives the same four
    // arguments unchanged.
    return super.execute 
      (mapping, form, request, response); 
  }

  /**
   * Returns whatever viewInviteeList returns for the same arguments, so that method's feature
   * check, data loading and page apply unchanged.
   */
  protected ActionForward unspecified 
    (ActionMapping mapping, 
     ActionForm    form, 
     HttpServletRequest  request,
     HttpServletResponse response)
    throws Exception {
    ActionForward forward = viewInviteeList 
      (mapping, form, request, response); 
    return forward;
  }

  /**
   * Leaves the invitee pages by redirecting to the invitation page for the form's survey and
   * invitation ids. There is no feature check and no message.
   */
  protected ActionForward cancelled 
    (ActionMapping mapping, 
     ActionForm form, 
     HttpServletRequest  request, 
     HttpServletResponse response)
    throws Exception {

    InviteeForm iform = (InviteeForm)form;
    return redirectToInvitations (mapping, request, iform);
  }
  
  /**
   * Shows one page of invitees. After the feature check, prepareForm in list mode loads the open
   * count, the table, the wait flags and the pagination. populateSuperForm then adds page actions,
   * menu, breadcrumbs and the list header before forwarding.
   */
  public ActionForward viewInviteeList 
    (ActionMapping    mapping,
     ActionForm       form,
     HttpServletRequest  request, 
     HttpServletResponse response) 
    throws Exception {

    User user = AdminViewUtils.getCurrentUser (request);
    InviteeForm iform = (InviteeForm)form;
    // Check feature access.  
    if (!AccessControl.hasFeatureAccess 
        (user, 29)) {
      // A denied request is logged without the isInfoEnabled guard and stops at the tertiary
      // forward with nothing loaded into the form.
      LOG.info 
        (buildUserLabel (user) + 
         StringTable.getString(487364)); 
      return forwardTertiary (mapping, request, response, iform);
    }

    // If the user's access is right, continue the execution.  
    if (LOG.isInfoEnabled()) {
      LOG.info 
        (buildUserLabel (user) + 
         StringTable.getString(487994) + iform.getInvitationId() + 
         StringTable.getString(85691) + iform.getSurveyId()); 
    }
    // Data loading comes first and page chrome second. Each of the two calls fetches the
    // invitation by the form's id on its own.
    prepareForm (request, iform, user, MODE_LIST);
    populateSuperForm (mapping, (AdminActionForm)form, request, response, MODE_LIST);
    return forwardTo (mapping, request, StringTable.getString(487542)); 
  }

  /**
   * Opens the add-invitees page. Manual entry is preselected, import type is 0, and both
   * delimiters get the same default. The invitee lists and enabled sample definitions are loaded
   * as the other sources to choose from.
   */
  public ActionForward viewAddInvitees 
    (ActionMapping    mapping,
     ActionForm       form,
     HttpServletRequest  request, 
     HttpServletResponse response) 
    throws Exception {

    User user = AdminViewUtils.getCurrentUser (request);
    InviteeForm iform = (InviteeForm)form;
    // Check feature access.  
    if (!AccessControl.hasFeatureAccess 
        (user, 29)) {
      LOG.info 
        (buildUserLabel (user) + 
         StringTable.getString(487159)); 
      return forwardTertiary (mapping, request, response, iform);
    }

    // If the user's access is right, continue the execution.  
    if (LOG.isInfoEnabled()) {
      LOG.info 
        (buildUserLabel (user) + 
         StringTable.getString(487947) + iform.getInvitationId() + 
         StringTable.getString(85691) + iform.getSurveyId()); 
    }
    prepareForm (request, iform, user, MODE_ADD);
    populateSuperForm (mapping, (AdminActionForm)form, request, response, MODE_ADD);
    return forwardTo (mapping, request, StringTable.getString(487282)); 
  }

  /**
   * Shows the edit page for one invitee. Email, name and attributes are filled only when the
   * loaded invitee belongs to the form's invitation; otherwise the page shows whatever the form
   * already holds.
   */
  public ActionForward viewEditInvitee 
    (ActionMapping    mapping,
     ActionForm       form,
     HttpServletRequest  request, 
     HttpServletResponse response) 
    throws Exception {

    User user = AdminViewUtils.getCurrentUser (request);
    InviteeForm iform = (InviteeForm)form;
    // Check feature access.  
    if (!AccessControl.hasFeatureAccess 
        (user, 29)) {
      LOG.info 
        (buildUserLabel (user) + 
         StringTable.getString(487159)); 
      return forwardTertiary (mapping, request, response, iform);
    }

    // If the user's access is right, continue the execution.  
    if (LOG.isInfoEnabled()) {
      LOG.info 
        (buildUserLabel (user) + 
         StringTable.getString(487903) + iform.getInviteeId() + 
         StringTable.getString(113662) + iform.getInvitationId() + 
         StringTable.getString(85691) + iform.getSurveyId()); 
    }
    prepareForm (request, iform, user, MODE_EDIT);
    populateSuperForm (mapping, (AdminActionForm)form, request, response, MODE_EDIT);
    return forwardTo (mapping, request, StringTable.getString(487629)); 
  }

  /**
   * Shows the delete page. prepareForm has no case for MODE_DELETE, so it sets only the invitation
   * name, and populateSuperForm chooses the delete header.
   */
  public ActionForward viewDeleteInvitees 
    (ActionMapping    mapping,
     ActionForm       form,
     HttpServletRequest  request, 
     HttpServletResponse response) 
    throws Exception {

    User user = AdminViewUtils.getCurrentUser (request);
    InviteeForm iform = (InviteeForm)form;
    // Check feature access.  
    if (!AccessControl.hasFeatureAccess 
        (user, 29)) {
      LOG.info 
        (buildUserLabel (user) + 
         StringTable.getString(487364)); 
      return forwardTertiary (mapping, request, response, iform);
    }

    // If the user's access is right, continue the execution.  
    if (LOG.isInfoEnabled()) {
      LOG.info 
        (buildUserLabel (user) + 
         StringTable.getString(487839) + iform.getInvitationId() + 
         StringTable.getString(85691) + iform.getSurveyId()); 
    }
    prepareForm (request, iform, user, MODE_DELETE);
    populateSuperForm (mapping, (AdminActionForm)form, request, response, MODE_DELETE);
    return forwardTo (mapping, request, StringTable.getString(487888)); 
  }

  /**
   * Prepares the reminder page. It sets default subject and message text, takes the sender fields
   * from the invitation, and joins the checked invitee ids into one delimited string, which
   * resendInvitations later parses back with parseInviteeIds.
   */
  public ActionForward viewResendInvitations 
    (ActionMapping    mapping,
     ActionForm       form,
     HttpServletRequest  request, 
     HttpServletResponse response) 
    throws Exception {

    User user = AdminViewUtils.getCurrentUser (request);
    InviteeForm iform = (InviteeForm)form;
    // Check feature access.  
    if (!AccessControl.hasFeatureAccess 
        (user, 29)) {
      LOG.info 
        (buildUserLabel (user) + 
         StringTable.getString(487364)); 
      return forwardTertiary (mapping, request, response, iform);
    }

    // If the user's access is right, continue the execution.  
    if (LOG.isInfoEnabled()) {
      LOG.info 
        (buildUserLabel (user) + 
         StringTable.getString(487748) + iform.getInvitationId() + 
         StringTable.getString(85691) + iform.getSurveyId()); 
    }
    // The survey is needed here for its message, which goes into the survey URL of the default
    // reminder link.
    Survey survey = SurveyManager.getSurvey (user, iform.getSurveyId());
    validateForm (iform, MODE_RESEND);
    // The survey title becomes the argument of the default subject text. LookupCache is looked up
    // by the survey id.
    String title = LookupCache.lookup 
      (3, iform.getSurveyId ());
    
    // Default link: the survey URL followed by five fixed table strings. Two of them are the tags
    // that validateForm searches for in the reminder message in resend mode.
    String defaultLink = Util.getSurveyUrl 
        (request, iform.getSurveyId(), survey.getMessage()) +  
      StringTable.getString(279604) + 
      StringTable.getString(486690) + 
      StringTable.getString(279613) + 
      StringTable.getString(432074) + 
      StringTable.getString(487801); 

    String subject = null;
    String message = null;
    // Set the subject if empty.  
    if (Utilities.isNullOrEmpty (iform.getReminderSubject ())) {
      // The subject template is formatted in the user's language with the survey title as its
      // argument.
      subject = Utilities.formatMessage 
        (StringTable.getString(375468), title, iform.getUserLanguage()); 
    }
    // Set the message if empty.  
    if (Utilities.isNullOrEmpty (iform.getReminderMessage ())) {
      // The message template is formatted the same way, with the default link built above as its
      // argument.
      message = Utilities.formatMessage 
        (StringTable.getString(375504), defaultLink, iform.getUserLanguage()); 
    }
    iform.setReminderSubject (subject);
    iform.setReminderMessage (message);
    // Prepare the from name and email values from the invitation.  
    Invitation invitation = loadInvitation (user, iform);
    iform.setFromName (invitation.getNamePipingText ());
    iform.setFromEmail (invitation.getSubject ());
    // Accumulate the selected parameters and convert them to a delimited list.  
    long[] checkedSurveyInviteeIds = collectInviteeIds 
      (request, StringTable.getString(487814)); 
    StringBuffer sb = new StringBuffer ("");
    for (int i = 0; i < checkedSurveyInviteeIds.length; i ++) {
      sb.append (checkedSurveyInviteeIds[i]); 
      // i is below the length on every pass, so each id, the last one included, is followed by the
      // delimiter. Ids 4 and 9 give 4, D, 9, D, and parseInviteeIds skips the empty token after
      // the last D.
      if (i < checkedSurveyInviteeIds.length)
        sb.append (StringTable.getString(336691)); 
    }
    // The joined ids are kept in the form so the resend page can post them to resendInvitations.
    iform.setInvitees (sb.toString ());
    prepareForm (request, iform, user, MODE_RESEND);
    populateSuperForm (mapping, (AdminActionForm)form, request, response, MODE_RESEND);
    return forwardTo (mapping, request, StringTable.getString(487822));
  }


  /**
   * Shows the export page behind its own feature flag. messages gathers an info note when invitees
   * are still pending and a notice when no open invitees exist. Both notes are shown on the page
   * without blocking it.
   */
  public ActionForward viewExportInvitees 
    (ActionMapping    mapping,
     ActionForm       form,
     HttpServletRequest  request, 
     HttpServletResponse response) 
    throws Exception {
    
    User user = AdminViewUtils.getCurrentUser (request);
    InviteeForm iform = (InviteeForm)form;
    ActionMessages messages = new ActionMessages ();
    // Check feature access.  
    if (!AccessControl.hasFeatureAccess
        (user, 62)) {
      LOG.info 
        (buildUserLabel (user) + 
         StringTable.getString(487070)); 
      return forwardTertiary (mapping, request, response, iform);
    }
    // Add an info message when there are pending invitees.  
    if (InvitationManager.getInstance().getPendingCount 
        (iform.getInvitationId()) > 0) {
      addInfoMessage (messages, StringTable.getString(453875)); 
    }
    // If the user's access is right, continue the execution.  
    if (LOG.isInfoEnabled()) {
      LOG.info 
        (buildUserLabel (user) + 
         StringTable.getString(487678) + iform.getInvitationId() + 
         StringTable.getString(85691) + iform.getSurveyId()); 
    }
    // prepareForm must run before the zero check below, because in export mode it stores the open
    // invitee count that the check reads.
    prepareForm (request, iform, user, MODE_EXPORT);
    populateSuperForm (mapping, (AdminActionForm)form, request, response, MODE_EXPORT);

    // A zero count only adds a notice; the export page is still shown.
    if (iform.getInviteeCount() == 0) {
      addNoticeMessage (messages, StringTable.getString(487728)); 
    }
    // The gathered notes go in the slot that the error paths leave null, and the error slot stays
    // null here.
    return forwardWithMessages 
      (mapping, request, StringTable.getString(487106), messages, null); 
  }


  /**
   * Saves one invitee's email, name and attributes. Validation errors re-show the edit page with
   * the posted values. An invitee owned by another invitation goes to the tertiary forward
   * unsaved. Success redirects to the invitee list with an acknowledgement.
   */
  public ActionForward editInvitee 
    (ActionMapping    mapping,
     ActionForm       form,
     HttpServletRequest  request, 
     HttpServletResponse response) 
    throws Exception {

    InviteeForm iform = (InviteeForm)form;
    User user = AdminViewUtils.getCurrentUser (request);

    // Check feature access.  
    if (!AccessControl.hasFeatureAccess 
        (user, 29)) {
      LOG.info 
        (buildUserLabel (user) + 
         StringTable.getString(487364)); 
      return forwardTertiary (mapping, request, response, iform);
    }
    // Validate the form.  
    ActionMessages errors = validateInviteeEdit (iform);
    if (hasAnyMessages (errors)) {
      // prepareForm is skipped on this path, so the form keeps its posted values; only its action
      // and the page chrome are set before re-showing the page.
      iform.setAction (StringTable.getString(487613)); 
      populateSuperForm (mapping, (AdminActionForm)form, request, response, MODE_EDIT);
      return forwardWithMessages
        (mapping, request, StringTable.getString(487629), null, errors); 
    }
    // Save the invitee data, then redirect with an ack. message.  
    Invitee invitee = Invitation.loadInvitation (iform.getInviteeId());
    // Only an invitee of the invitation on the screen, as its invitee list shows them.  
    if (invitee.getInvitationId() != InvitationManager.getInstance().getInvitation (user, iform.getInvitationId()).getInvitationId()) {
      // A mismatch ends the request without saving and without any error message.
      return forwardTertiary (mapping, request, response, iform);
    }
    invitee.setEmail (iform.getInviteeEmail());
    invitee.setName (iform.getInviteeName());
    // The attributes text is parsed into name/value pairs. validateAttributes has already rejected
    // lines whose name or value is too long or whose value is empty.
    invitee.setAttributes (Utilities.parseAttributes (iform.getInviteeAttributes()));
    Invitation.saveInvitation (invitee);
    if (LOG.isInfoEnabled()) {
      LOG.info (getUserKey (request) + 
                StringTable.getString(487641) + iform.getInviteeId () + 
                StringTable.getString(113662) + iform.getInvitationId () + 
                StringTable.getString(85691) + iform.getSurveyId ());
    }
    // Redirect with ack. message.  
    return redirectToInvitees (mapping, request, iform, StringTable.getString(487661));
  }
  
  // resend - Resend notification to invitees.  
  public ActionForward resendInvitations 
    (ActionMapping    mapping,
     ActionForm       form,
     HttpServletRequest  request, 
     HttpServletResponse response) 
    throws Exception {

    User user = AdminViewUtils.getCurrentUser (request);
    InviteeForm iform = (InviteeForm)form;

    // Check feature access.  
    if (!AccessControl.hasFeatureAccess 
        (user, 29)) {
      LOG.info 
        (buildUserLabel (user) + 
         StringTable.getString(487364)); 
      return forwardTertiary (mapping, request, response, iform);
    }
    // ids is the delimited string built by viewResendInvitations. When it is null or empty,
    // nothing is sent and the list page is re-shown with a warning.
    String ids = iform.getInvitees();
    // Validate the invitee list.  
    if (Utilities.isNullOrEmpty (ids)) {
      ActionMessages temp = new ActionMessages();
      addWarningMessage (temp, StringTable.getString(487506));
      prepareForm (request, iform, user, MODE_LIST);
      populateSuperForm 
        (mapping, (AdminActionForm)form, request, response, MODE_LIST);
      return forwardWithMessages
        (mapping, request, StringTable.getString(487542), temp, null); 
    }
    // Resend invitations.  
    Survey survey = SurveyManager.getSurvey (user, iform.getSurveyId());

    // Subject, message and sender fields are taken as posted and passed to the sender unchanged.
    String reminderSubject = iform.getReminderSubject ();
    String reminderMessage = iform.getReminderMessage ();
    String fromName = iform.getFromName ();
    String fromEmail = iform.getFromEmail ();
    // For example "12D34D" gives {12, 34}. A token that is not a number makes Long.parseLong throw
    // NumberFormatException, which this method does not catch.
    long[] inviteeIds = parseInviteeIds (ids);
    // only invitees of this invitation, as its invitee list shows them
    long invitationId = iform.getInvitationId ();
    // Each id is loaded again to keep only invitees whose invitation id equals the form's, so ids
    // of other invitations are dropped without a message. This costs one load per id.
    inviteeIds = Arrays.stream (inviteeIds).filter (id -> Invitation.loadInvitation (id).getInvitationId () == invitationId).toArray ();

    // A new sender is created for each request and receives the filtered ids together with the
    // form's content type.
    InvitationSender sender = new InvitationSender();
    sender.sendToInviteeIds
      (survey, 
       inviteeIds, 
       fromName, 
       fromEmail, 
       reminderSubject, 
       reminderMessage, 
       iform.getContentType()); 

    if (LOG.isInfoEnabled()) {
      LOG.info (buildUserLabel (user) + 
                StringTable.getString(487555) + iform.getInvitationId() + 
                StringTable.getString(85691) + iform.getSurveyId());
    }
    // Redirect to the invitee list with an ack. message.  
    return redirectToInvitees
      (mapping, request, iform, StringTable.getString(487591));
  }

  /**
   * Deletes the checked invitees. If any invitee of the invitation has completed, nothing is
   * deleted and the request redirects to the invitee list with that reason as a message parameter.
   */
  public ActionForward deleteInvitees 
    (ActionMapping    mapping,
     ActionForm       form,
     HttpServletRequest  request, 
     HttpServletResponse response) 
    throws Exception {
    
    User user = AdminViewUtils.getCurrentUser (request);
    InviteeForm iform = (InviteeForm)form;
    InvitationManager manager = InvitationManager.getInstance();
    // Check feature access.  
    if (!AccessControl.hasFeatureAccess 
        (user, 29)) {
      LOG.info 
        (buildUserLabel (user) + 
         StringTable.getString(487364)); 
      return forwardTertiary (mapping, request, response, iform);
    }
    // Prevent deleting if some of the invitees have completed.  
    if (manager.getCompletedCount (iform.getInvitationId()) > 0) {
      // Same forward name and parameters as redirectToInvitees, so the blocked case lands on the
      // same list page.
      String[][] params = new String[][] {
        {StringTable.getString(480859),StringTable.getString(456596)},
        {StringTable.getString(-23318),"" + iform.getSurveyId()},
        {StringTable.getString(407298),iform.getInvitationId() + ""}};
      ActionRedirect action = createRedirect 
        (mapping, request, StringTable.getString(486752), params); 
    
      addMessageParams
        (action, StringTable.getString(482720), StringTable.getString(453905));
      return action;
    }
    // Delete the selected invitees.  
    Invitation invitation = manager.getInvitation 
      (user, iform.getInvitationId());
    // collectInviteeIds reads the ids from request parameter names. With no checkbox selected it
    // passes an empty array.
    invitation.deleteInvitees
      (collectInviteeIds
       (request, StringTable.getString(402651))); 
    if (LOG.isInfoEnabled()) {
      LOG.info (buildUserLabel (user) + 
                StringTable.getString(487460) + iform.getInvitationId() + 
                StringTable.getString(85691) + iform.getSurveyId());
    }
    // Redirect to the invitee list with an ack. message.  
    return redirectToInvitees (mapping, request, iform, StringTable.getString(487435));
  }

  /**
   * Removes every invitee of the invitation, but only when none is pending and none has completed.
   * Otherwise it redirects to the invitation page with one reason attached.
   */
  public ActionForward deleteAllInvitees 
    (ActionMapping    mapping,
     ActionForm       form,
     HttpServletRequest  request, 
     HttpServletResponse response) 
    throws Exception {
    
    User user = AdminViewUtils.getCurrentUser (request);
    InviteeForm iform = (InviteeForm)form;
    InvitationManager manager = InvitationManager.getInstance();
    long invitationId = iform.getInvitationId();
    // Check feature access.  
    if (!AccessControl.hasFeatureAccess 
        (user, 29)) {
      LOG.info 
        (buildUserLabel (user) + 
         StringTable.getString(487364)); 
      return forwardTertiary (mapping, request, response, iform);
    }
    // Prevent deleting if some of the invitees are pending or completed.  
    long pendingCount = manager.getPendingCount (invitationId);
    long completedCount = manager.getCompletedCount (invitationId);
    // When both counts are positive the completed reason overwrites the pending one. For example,
    // pending 2 and completed 1 report only the completed reason.
    String reason = null;
    if (pendingCount > 0)
      reason = StringTable.getString(453875);
    if (completedCount > 0)
      reason = StringTable.getString(453905);
    if (reason != null) {
      ActionRedirect action = redirectToInvitations 
        (mapping, request, iform);
    
      addMessageParams
        (action, StringTable.getString(482720), reason);
      return action;
    }
    // Delete all invitees in the invitation.            
    Invitation invitation = manager.getInvitation 
      (user, invitationId);
    // Deletion runs only after both counts are zero, and the list redirect reuses the
    // acknowledgement text of deleteInvitees.
    invitation.deleteAllInvitees();
    if (LOG.isInfoEnabled()) {
      LOG.info (buildUserLabel (user) + 
                StringTable.getString(487394) + iform.getInvitationId() + 
                StringTable.getString(85691) + iform.getSurveyId());
    }
    // Redirect to the invitee list with an ack. message.  
    return redirectToInvitees
      (mapping, request, iform, StringTable.getString(487435));
  }

  /**
   * Adds invitees from one of four sources chosen on the form: manual text, an imported file or
   * URL, saved invitee lists, or sample definitions. Manual text and imports are written to a
   * file, checked by readInviteeFile and queued as an import task. Lists and sample definitions go
   * to InvitationManager directly. Any failure re-shows the add page.
   */
  public ActionForward addInvitees 
    (ActionMapping    mapping,
     ActionForm       form,
     HttpServletRequest  request, 
     HttpServletResponse response) 
    throws Exception {

    User user = AdminViewUtils.getCurrentUser (request);
    InviteeForm iform = (InviteeForm)form;
    // Check feature access.  
    if (!AccessControl.hasFeatureAccess 
        (user, 29)) {
      LOG.info 
        (buildUserLabel (user) + 
         StringTable.getString(487159)); 
      return forwardTertiary (mapping, request, response, iform);
    }
    // Validate the current data.  
    ActionMessages errors = validateForm (iform, VALIDATE_ADD);
    if (hasAnyMessages (errors)) {
      // prepareForm is not run on this path, so both source lists are loaded again here for the
      // re-shown page.
      loadInviteeSources (iform, user);
      populateSuperForm (mapping, (AdminActionForm)form, request, response, MODE_ADD);
      return forwardWithMessages 
        (mapping, request, StringTable.getString(487282), null, errors); 
    }
    long invitationId = iform.getInvitationId();
    // Determine the delimiter.  
    String delimiter = selectDelimiter (iform);
    // For manual entry or file import, read the invitees from a file.  
    boolean isFileStyle = 
      iform.getIsInviteeManual () || iform.getIsInviteeImport();
    // Manual entry and import share the file path. If both flags were set, the manual branch is
    // tested first and wins.
    if (isFileStyle) {
      File file = null;
      if (iform.getIsInviteeManual()) {
        // The typed invitees text is written to a file through ImportHelper.saveUrlToFile.
        file = ImportHelper.saveUrlToFile 
          (user, iform.getInvitees()); 
      } 
      else if (iform.getIsInviteeImport()) {
        // The import stream is opened from the upload or the URL according to the import type and
        // written to a file. errors is passed in as well and is checked again below.
        file = ImportHelper.saveStreamToFile 
          (user, ImportHelper.openImportStream 
           (errors, user, iform.getImportType(), iform.getImportFile(), 
            iform.getImportURL())); 
      }
      // A null result counts as success. Otherwise the error text is attached to the field that
      // matches the source: manual text, import type 0 or import type 1.
      String errorMsg = InvitationTemplates.readInviteeFile
        (file, delimiter, iform.getUserLanguage ());
      // Append invalid line number to the error and return.  
      if (iform.getIsInviteeManual() && errorMsg != null)          
        addPropertyMessage 
          (errors, 
           StringTable.getString(423554), errorMsg, StringTable.getString(486562)); 
      if (iform.getIsInviteeImport() && 
          0 == iform.getImportType() && 
          errorMsg != null)
        addPropertyMessage 
          (errors, StringTable.getString(423554), errorMsg, StringTable.getString(487294)); 
      if (iform.getIsInviteeImport() && 
          1 == iform.getImportType() && 
          errorMsg != null)
        addPropertyMessage 
          (errors, StringTable.getString(423554), errorMsg, StringTable.getString(487312)); 
      // Any message in errors, not only the ones just added, stops the import task from being
      // created.
      if (hasAnyMessages(errors)) {
        loadInviteeSources (iform, user);
        populateSuperForm 
          (mapping, (AdminActionForm)form, request, response, MODE_ADD);
        return forwardWithMessages 
          (mapping, 
           request, 
           StringTable.getString(487282), null, errors); 
      }
      else {
        // Create the import task.  
        InvitationManager.getInstance().createTask
          (user, invitationId, file, delimiter);          
      }
    } // Is file style.  
    else if (iform.getIsInviteeList ()) {
      // Saved invitee lists and sample definitions are passed as id arrays; no file and no
      // delimiter are used on these paths.
      InvitationManager.getInstance().sendToInvitees 
        (user, invitationId, iform.getInviteeListIds()); 
    }
    else if (iform.getIsSampleDefinition ()) {
      InvitationManager.getInstance().sendToPanelists 
        (user, invitationId, iform.getSampleDefinitionIds()); 
    }
    // Every source path, including one with none of the four flags set, ends with this log line
    // and a redirect to the invitation page with no acknowledgement message.
    if (LOG.isInfoEnabled()) {
      LOG.info (buildUserLabel (user) + 
                StringTable.getString(487329) + iform.getInvitationId() + 
                StringTable.getString(85691) + iform.getSurveyId());
    }
    return redirectToInvitations (mapping, request, iform);
  }

  /**
   * Starts InvitationManager.processInvitation for the form's invitation and redirects to the
   * invitation page with an acknowledgement. It reads no form field other than the two ids.
   */
  public ActionForward sendInvitationNewInvitees 
    (ActionMapping    mapping,
     ActionForm       form,
     HttpServletRequest  request, 
     HttpServletResponse response) 
    throws Exception {
    
    User user = AdminViewUtils.getCurrentUser (request);
    InviteeForm iform = (InviteeForm)form;
    // Check feature access.  
    if (!AccessControl.hasFeatureAccess 
        (user, 29)) {
      LOG.info 
        (buildUserLabel (user) + 
         StringTable.getString(487159)); 
      return forwardTertiary (mapping, request, response, iform);
    }
    long invitationId = iform.getInvitationId();
    InvitationManager.getInstance().processInvitation (invitationId);
    if (LOG.isInfoEnabled()) {
      LOG.info (buildUserLabel (user) + 
                StringTable.getString(487196) + invitationId + 
                StringTable.getString(85691) + iform.getSurveyId());
    }
    // Same parameters and forward as redirectToInvitations, but turned into a URL here so
    // createRedirectWithTwoParams can carry the message.
    String[][] params = new String[][] {
      {StringTable.getString(480859),StringTable.getString(407277)},
      {StringTable.getString(-23318),iform.getSurveyId() + ""},
      {StringTable.getString(407298),iform.getInvitationId() + ""}};
    String url = Util.createUrl 
      (mapping, StringTable.getString(406698), params); 
    return createRedirectWithTwoParams 
      (mapping, request, url, StringTable.getString(487247)); 
  }

  /**
   * Validates the export form and hands the export to InvitationManager with an ExportSettings
   * object and an encoding code. It then redirects to the invitation page with an acknowledgement;
   * errors re-show the export page.
   */
  public ActionForward exportInvitees 
    (ActionMapping    mapping,
     ActionForm       form,
     HttpServletRequest  request, 
     HttpServletResponse response) 
    throws Exception {
    User user = AdminViewUtils.getCurrentUser (request);
    InviteeForm iform = (InviteeForm)form;
    // Check feature access.  
    if (!AccessControl.hasFeatureAccess
        (user, 62)) {
      LOG.info 
        (buildUserLabel (user) + 
         StringTable.getString(487070)); 
      return forwardTertiary (mapping, request, response, iform);
    }
    // Validate the current data.  
    ActionMessages errors = validateForm (iform, MODE_EXPORT);
    if (hasAnyMessages (errors)) {
      populateSuperForm (mapping, (AdminActionForm)form, request, response, MODE_EXPORT);
      return forwardWithMessages 
        (mapping, request, StringTable.getString(487106), null, errors); 
    }
    Survey survey = SurveyManager.getSurvey (user, iform.getSurveyId());
    // The delimiter is stored through setBody, the user's language through setFileName, and the
    // survey URL with an appended disclaimer through setSenderName.
    ExportSettings settings = new ExportSettings();
    settings.setRecipientEmail (iform.getExportEmail ());
    settings.setIncludeInviteeLink (iform.getExportIncludeInviteeLink ());
    settings.setBody (selectDelimiter (iform));
    settings.setFileName (iform.getUserLanguage ());
    settings.setSenderName 
      (InvitationTemplates.appendDisclaimer 
       (Util.getSurveyUrl 
        (request, 
         survey.getSessionId (), 
         survey.getMessage ()))); 
    // The encoding argument is the code getExportEncoding derives from the form's export type.
    InvitationManager.getInstance().exportInvitees
      (user, 
       survey, 
       iform.getInvitationId(), 
       getExportEncoding (iform),
       settings);
    if (LOG.isInfoEnabled()) {
      LOG.info (buildUserLabel (user) + 
                StringTable.getString(487121) + iform.getInvitationId() + 
                StringTable.getString(85691) + iform.getSurveyId());
    }
    // Redirect to the invitation list with an ack. message.  
    String[][] params = new String[][] {
      {StringTable.getString(480859),StringTable.getString(407277)},
      {StringTable.getString(-23318),iform.getSurveyId() + ""},
      {StringTable.getString(407298),iform.getInvitationId() + ""}};
    String url = Util.createUrl 
      (mapping, StringTable.getString(406698), params); 
    return createRedirectWithTwoParams 
      (mapping, request, url, StringTable.getString(454036)); 
  }
  
  /**
   * Fills the shared page frame for every mode: page actions, the invitation context menu,
   * breadcrumbs and a header that names the invitation. It loads the survey and invitation itself,
   * so it also works on error paths where prepareForm never ran.
   */
  protected void populateSuperForm 
    (ActionMapping mapping, 
     AdminActionForm form, 
     HttpServletRequest  request,
     HttpServletResponse response, 
     int mode)
    throws Exception {

    InviteeForm iform = (InviteeForm)form;
    long invitationId = iform.getInvitationId();
    long surveyId = iform.getSurveyId();
    // Reset the confirm flag.  
    form.setConfirmExit (true);
    // Page actions are loaded twice under the same action group name: first with no parameters and
    // a true flag, then below with the survey and invitation ids.
    loadPageActionsWithFlag
      (mapping, 
       form, 
       request, 
       StringTable.getString(486763), (String[][]) null, true); 

    User user = AdminViewUtils.getCurrentUser (request);
    Survey survey = SurveyManager.getSurvey (user, surveyId);
    
    InvitationManager manager = InvitationManager.getInstance();
    Invitation invitation = manager.getInvitation
      (user, iform.getInvitationId());
    String invitationName = invitation.getName();
    // -- Invitation context menu. --
    MenuList menu = buildInvitationMenu
      (mapping, user, survey, invitation);
    setBreadcrumbs 
      (form, 
       request, 
       menu, 
       iform.getInvitationId(), 
       11, 
       0);
    // -- Page action items. --
    String[][] params = new String[][] {
      {StringTable.getString(-23318),surveyId + ""},
      {StringTable.getString(407298),invitationId + ""}};
    loadPageActions
      (mapping, 
       form, 
       request, 
       StringTable.getString(486763), params); 
    // Modes without a case, such as VALIDATE_ADD, leave the header unset. MODE_RESEND reuses the
    // list page's first header string with its own second one.
    switch (mode) {
    case MODE_LIST:
      setPageHeader
        (form, 
         StringTable.getString(486827), StringTable.getString(486857), invitationName); 
      break;
    case MODE_ADD:
      setPageHeader
        (form, 
         StringTable.getString(486774), StringTable.getString(486808), invitationName); 
      break;
    case MODE_EDIT:
      setPageHeader
        (form, 
         StringTable.getString(486953), StringTable.getString(486987), invitationName); 
      break;
    case MODE_DELETE:
      setPageHeader
        (form, 
         StringTable.getString(486872), StringTable.getString(486909), invitationName); 
      break;
    case MODE_RESEND:
      setPageHeader
        (form, StringTable.getString(486827), StringTable.getString(486931), invitationName); 
      break;
    case MODE_EXPORT:
      setPageHeader
        (form, 
         StringTable.getString(487007), StringTable.getString(487044), invitationName); 
      break;
    }
  }

  // -- Privates --  
  private ActionRedirect redirectToInvitees
    (ActionMapping mapping, 
     HttpServletRequest request, 
     InviteeForm iform, 
     String message) {

    // Builds the invitee list URL for the form's survey and invitation ids, then redirects
    // carrying message. editInvitee, resendInvitations, deleteInvitees and deleteAllInvitees all
    // end here on success.
    String[][] params = new String[][] {
      {StringTable.getString(480859),StringTable.getString(456596)},
      {StringTable.getString(-23318),"" + iform.getSurveyId()},
      {StringTable.getString(407298),iform.getInvitationId() + ""}};

    String url = Util.createUrl 
      (mapping, StringTable.getString(486752), params); 
    return createRedirectWithTwoParams
      (mapping, request, url, message); 
  }

  private String selectDelimiter
    (InviteeForm iform) {
    // Every branch below replaces this initial value. Manual entry uses the typed delimiter,
    // import uses the in-file one, and any other case uses the typed one. In export that is the
    // delimiter prepareForm seeds when no source flag is set.
    String delimiter = StringTable.getString(336691);
    if (iform.getIsInviteeManual())
      delimiter = iform.getDelimiterEntered ();
    else if (iform.getIsInviteeImport())
      delimiter = iform.getDelimiterInFile ();            
    else
      delimiter = iform.getDelimiterEntered ();
    return delimiter;
  }

  private ActionRedirect redirectToInvitations
    (ActionMapping mapping, 
     HttpServletRequest request, 
     InviteeForm iform) {

    // Redirects to the invitation page for the form's survey and invitation ids, with no message.
    // deleteAllInvitees attaches its reason afterwards with addMessageParams.
    String[][] params = new String[][] {
      {StringTable.getString(480859),StringTable.getString(407277)},
      {StringTable.getString(-23318),iform.getSurveyId() + ""},
      {StringTable.getString(407298),iform.getInvitationId() + ""}};

    return createRedirect 
      (mapping, 
       request, 
       StringTable.getString(406698), params); 
  }

  private long[] collectInviteeIds
    (HttpServletRequest request, String paramName) 
    throws RequestException, SurveyException {
    // Every request parameter whose name starts with paramName is read as a checked box. The text
    // after the first seven characters of the name is parsed as the id, so a non-numeric remainder
    // throws NumberFormatException.
    long[] inviteeIds = new long[100];
    int idCount = 0;
    // Accumulate the selected parameters and convert to invitee ids array.  
    Enumeration e = request.getParameterNames();
    while (e.hasMoreElements ()){
      String name = (String)e.nextElement();
      if (name.startsWith (paramName)) {
        long inviteeId = Long.parseLong (name.substring(7));
        // The buffer starts at 100 slots and doubles when full: 100, then 200, then 400, so there
        // is always room for the next id.
        if (idCount == inviteeIds.length)
          inviteeIds = Arrays.copyOf (inviteeIds, idCount * 2);
        inviteeIds[idCount++] = inviteeId;
      }
    }
    // With no matching parameter an empty array is returned, not null, so callers can pass it on
    // without a check.
    if (idCount == 0) {
      return new long[] {};
    }
    // Create a new array to hold the exact number of invitee ids.  
    long[] ids = new long[idCount];
    for (int i = 0; i < ids.length; i++) {
      ids[i] = inviteeIds[i];
    }
    return ids;
  }

  private long[] parseInviteeIds
    (String ids) {
    // Splits the delimited id string built by viewResendInvitations. The string is converted to
    // bytes in the system character encoding and split on the first character of the delimiter
    // string, and empty tokens are skipped. The buffer starts at 100 and doubles as in
    // collectInviteeIds.
    long[] inviteeIds = new long[100];
    String idValue = null;
    String encoding = SystemGlobals.getCharacterEncoding();
    int idCount = 0;
    try {
      byte[] bytes = ids.getBytes (encoding);
      ByteArrayTokenizer tokens = new ByteArrayTokenizer
        (bytes, bytes.length, StringTable.getString(336691).charAt(0));
      while (tokens.hasMore ()) {
        idValue = tokens.nextString (encoding);
        if (!Utilities.isNullOrEmpty (idValue)) {
          long inviteeId = Long.parseLong (idValue);
          if (idCount == inviteeIds.length)
            inviteeIds = Arrays.copyOf (inviteeIds, idCount * 2);
          inviteeIds[idCount++] = inviteeId;
        }
      }
      return Arrays.copyOf (inviteeIds, idCount);
    }
    catch (UnsupportedEncodingException e) {
    }
    // Reached only after an UnsupportedEncodingException. It holds the ids parsed before the
    // exception, which is none when getBytes itself fails.
    return Arrays.copyOf (inviteeIds, idCount);
  }

  private void prepareForm
    (HttpServletRequest request, 
     InviteeForm iform, 
     User user, 
     int mode)
    throws Exception {
    
    // Loads mode-specific data into the form after setting the invitation name, which every mode
    // receives. MODE_DELETE and MODE_RESEND have no case and get nothing more.
    Survey survey = SurveyManager.getSurvey(user, iform.getSurveyId ());
    InvitationManager manager = InvitationManager.getInstance();
    Invitation invitation = manager.getInvitation
      (user, iform.getInvitationId ());
    iform.setInvitationName (invitation.getName());
    switch (mode) {
    case MODE_LIST:
      // The open invitee count becomes the total that the pagination below is computed from.
      long count = invitation.countOpenInvitees ();
      iform.setTotal (count);
      loadInviteeTable (iform, user);
      setWaitMessageFlags (iform, user, survey, invitation);
      // Pagination is built from the form's from and range values and the total just stored, in
      // the user's language.
      iform.setPages 
        (AdminViewUtils.buildPagination 
         (iform.getFrom(), iform.getRange(), iform.getTotal(), iform.getUserLanguage ())); 
      break;
    case MODE_ADD:
      loadInviteeSources (iform, user);
      // Defaults for a fresh add page: manual entry, import type 0, and the same default delimiter
      // for typed and in-file input.
      iform.setIsInviteeManual (true);
      iform.setImportType (0);
      iform.setDelimiterEntered (StringTable.getString(336691));
      iform.setDelimiterInFile (StringTable.getString(336691));
      break;
    case MODE_EXPORT:
      // The export address defaults to the current user's own email, and export type 0, which
      // getExportEncoding maps to code 1. The count is read by viewExportInvitees.
      iform.setExportEmail(user.getUserInfo().getEmail());
      iform.setExportType (0);
      iform.setDelimiterEntered (StringTable.getString(336691));
      iform.setInviteeCount (invitation.countOpenInvitees ());
      break;
    case MODE_EDIT:
      // The invitee is shown only when it was found and belongs to this invitation; otherwise the
      // email, name and attributes fields stay as the form had them.
      Invitee invitee = Invitation.loadInvitation(iform.getInviteeId());
      if (invitee != null && invitee.getInvitationId() == invitation.getInvitationId()) {
        iform.setInviteeEmail(invitee.getEmail());
        iform.setInviteeName(invitee.getName());
        setAttributeText(iform, invitee);
      } 
      break;
    }
  }
  
  private void setWaitMessageFlags
    (InviteeForm iform, 
     User user,
     Survey survey,
     Invitation invitation)
    throws ServiceException {

    // An initial done time of 0 returns at once. The flags are only ever set to true here, never
    // cleared. The new-invitees note needs a positive invitee count, and the wait note needs a
    // status different from one fixed table string.
    if (invitation.getInitialDoneTime() == 0) {
      return;
    }
    // Display the message about sending to the new invitees.  
    if (invitation.getInviteeCount () > 0)
      iform.setShowSendToNewInviteesMsg (true);
    // Display the wait message depending on the invitation status.  
    String status = InvitationManager.getInstance().getStatus 
      (user, survey, invitation); 
    if (!Utilities.stringEquals(status, StringTable.getString(-1296)))
      iform.setShowWaitForRemdMsg (true);
  }

  private void setAttributeText(InviteeForm f, Invitee e) {
    // Rebuilds the attributes text from the invitee's map. Each entry's toString is followed by a
    // fixed separator string, so the last entry also ends with it, in the map's own iteration
    // order.
    StringBuffer text = new StringBuffer();
    for (Map.Entry entry : (Set<Map.Entry>) e.getAttributes().entrySet()) {
      text.append (entry.toString())
        .append(StringTable.getString(68806)); 
    }
    f.setInviteeAttributes(text.toString());
  }

  private void loadInviteeSources
    (InviteeForm iform, User user)
    throws ServiceException {
    // Fills both source lists for the add page: invitee lists from SurveyResourceService,
    // converted to beans, and sample definitions from QuestionRegistry.
    iform.setInviteeLists (Utilities.toBeanList (
      SurveyResourceService.getInstance().listInvitees(user, 1)));
    // Sample definitions.  
    ItemCollection definitions = QuestionRegistry.getInstance().listQuestions(user);
    // A null collection gives an empty list rather than null, so the add page gets a sample
    // definition list on every path through this method.
    if (definitions == null) {
      iform.setSampleDefinitions (new ArrayList());
      return;
    }
    ArrayList items = new ArrayList (definitions.size());
    for (int i = 0; i < definitions.size(); i ++) {
      Setting setting = definitions.getSetting (i);
      // Disabled settings are skipped, so the list can be shorter than definitions.size(), which
      // is used only as the initial capacity.
      if (!setting.isEnabled())
        continue;
      ResourceBean resource = new ResourceBean();
      resource.setResourceId(setting.getId());
      resource.setResourceName(setting.getName());
      items.add (resource);
    }
    iform.setSampleDefinitions (items);
  }

  private void loadInviteeTable
    (InviteeForm iform, User user)
    throws ServiceException {
    // The detail table is built for the form's from and range values. The resend button appears
    // only when the table's first attribute equals one fixed string; a null attribute hides it.
    int range = iform.getRange();
    int from = iform.getFrom();
    TableBean table = AdminTableBuilder.buildInvitationDetailTable 
      (user, iform.getSurveyId (), iform.getInvitationId(), from, range);
    iform.setInviteeTable (table);
    // Show the resend button depending on the table attribute.  
    iform.setShowResendButton 
      ((table.getAttribute1() != null) && 
       (table.getAttribute1().equals (StringTable.getString(483185))));
  }

  private ActionMessages validateInviteeEdit
    (InviteeForm iform) 
    throws IOException {
    
    // Collects edit errors: one for an empty or malformed email, plus whatever validateAttributes
    // adds. An empty result lets editInvitee go on to save.
    String language = iform.getUserLanguage();
    ActionMessages errors = new ActionMessages();
    // Check for invalid, or missing email address.  
    String email = iform.getInviteeEmail();
    if (Utilities.isNullOrEmpty(email) || !Utilities.isValidEmail(email)) {
      addReversedMessage 
        (errors, StringTable.getString(431195), StringTable.getString(486739)); 
    }
    // Check for attribute length.  
    validateAttributes (errors, iform.getInviteeAttributes(), language);
    return errors;
  }

  private ActionMessages validateForm
    (InviteeForm iform, int curMethod) {
    
    // Returns the errors for one check set. curMethod is VALIDATE_ADD, MODE_RESEND or MODE_EXPORT,
    // and any other value returns an empty list.
    String language = iform.getUserLanguage();
    ActionMessages errors = new ActionMessages();
    switch (curMethod) {
    case VALIDATE_ADD:
      // Validate based on the input type.  
      if (iform.getIsInviteeManual()) {
        // Manual entry needs both the invitees text and the typed delimiter.
        AdminViewUtils.validateRequired 
          (errors, 
           StringTable.getString(486562), 
           iform.getInvitees(), 
           StringTable.getString(453127), language); 
        // Validate the delimiter.  
        AdminViewUtils.validateRequired 
          (errors, 
           StringTable.getString(486571), 
           iform.getDelimiterEntered(), 
           StringTable.getString(453101), language); 
      }
      else if (iform.getIsInviteeList()) {
        long[] inviteeListIds = iform.getInviteeListIds();
        // A null or empty id array adds one error.
        if ((inviteeListIds == null) || 
            (inviteeListIds.length == 0))
          addReversedMessage 
            (errors, 
             StringTable.getString(279682), 
             StringTable.getString(486588)); 
      }
      else if (iform.getIsSampleDefinition()) {
        long[] sampleDefinitionIds = iform.getSampleDefinitionIds();
        // A first id of 0 also counts as no selection: {0} fails while {7, 0} passes, since only
        // the first element is checked.
        if ((sampleDefinitionIds == null) || 
            (sampleDefinitionIds.length == 0) || 
            (sampleDefinitionIds[0] == 0)) {
          addReversedMessage 
            (errors, 
             StringTable.getString(279682), 
             StringTable.getString(486603)); 
        }
      }
      else if (iform.getIsInviteeImport()) {
        // Import needs the in-file delimiter, and ImportHelper checks the source that matches the
        // import type: file or URL.
        AdminViewUtils.validateRequired 
          (errors, StringTable.getString(486623), iform.getDelimiterInFile(), 
           StringTable.getString(453101), language); 
        ImportHelper.validateImportSource 
          (errors, 
           iform.getImportType(), 
           iform.getImportFile(), 
           iform.getImportURL()); 
      }
      break;
    case MODE_RESEND:
      // Resend.  
      if (Utilities.isNullOrEmpty(iform.getFromEmail())) {
        // An empty and a malformed sender email add the same error, so the user sees one message
        // either way.
        addReversedMessage 
          (errors, StringTable.getString(431195), StringTable.getString(486639)); 
      }
      else if (!Utilities.isValidEmail(iform.getFromEmail())) {
        addReversedMessage 
          (errors, StringTable.getString(431195), StringTable.getString(486639)); 
      }
      // Sender name, subject and message are each required on their own, so several errors can be
      // reported at once.
      if (Utilities.isNullOrEmpty(iform.getFromName()))
        addReversedMessage 
          (errors, StringTable.getString(431195), StringTable.getString(486649)); 
      if (Utilities.isNullOrEmpty(iform.getReminderSubject()))
        addReversedMessage 
          (errors, 
           StringTable.getString(431195), StringTable.getString(486658)); 
      if (Utilities.isNullOrEmpty(iform.getReminderMessage()))
        addReversedMessage 
          (errors, 
           StringTable.getString(431195), StringTable.getString(486674)); 
      // Warn if the message lacks either of the link tags.  
      if (!Utilities.isNullOrEmpty(iform.getReminderMessage()) && 
          ((iform.getReminderMessage().indexOf
            (StringTable.getString(432074)) == -1) || 
           (iform.getReminderMessage().indexOf
            (StringTable.getString(486690)) == -1)))
        addWarningMessage 
          (new ActionMessages(), 
           StringTable.getString(486695)); 
      break;
    // The email format check runs only when validateRequired returns true, so an empty address
    // gets the required error alone rather than both.
    case MODE_EXPORT:
      // Export.  
      if (AdminViewUtils.validateRequired 
          (errors, 
           StringTable.getString(486727), 
           iform.getExportEmail(), 
           StringTable.getString(391161), language) && 
          !Utilities.isValidEmail(iform.getExportEmail())) 
        addReversedMessage
          (errors, StringTable.getString(431195), StringTable.getString(486727)); 
      // The typed delimiter is required on every export, whatever the email check found.
      AdminViewUtils.validateRequired
        (errors, 
         StringTable.getString(486571), iform.getDelimiterEntered(), 
         StringTable.getString(453101), language); 
      break;
    }
    return errors;
  }

  private int getExportEncoding
    (InviteeForm iform) {
    // Maps the export type to the encoding code that exportInvitees receives: 0 gives 1, 1 gives
    // 3, 2 gives 4, 3 gives 2. Any other type falls back to 1, the same as type 0.
    switch (iform.getExportType ()) {
    case 0:
      return 1;
    case 1:
      return 3;
    case 2:
      return 4;
    case 3:
      return 2;
    }
    return 1;
  }

  /**
   * Builds the invitation group menu.
   */
  private static MenuList buildInvitationMenu
    (ActionMapping mapping,
     User user, 
     Survey survey, 
     Invitation invitation) 
    throws Exception { 
    // Starts from the menu ActionMenuBuilder returns for the survey's session id, then appends one
    // item that links back to this invitation's page.
    MenuList temp= ActionMenuBuilder.getMenu 
      (mapping, 
       user, 
       survey.getSessionId (), 
       2, 
       12); 

    String title = StringTable.getString(406645);
    String label = invitation.getName();
    String forwardName = StringTable.getString(406698);
    // -- Build the URL. --  
    ActionForward forward = mapping.findForward (forwardName);
    StringBuffer baseUrl = new StringBuffer (forward.getPath());
    // Parameters are appended in a fixed order: the action pair, the invitation id, then the
    // survey session id. Only the first call passes true.
    Util.addUrlParameter
      (baseUrl, 
       StringTable.getString(480859),StringTable.getString(407277), true);
    Util.addUrlParameter(baseUrl, StringTable.getString(407298),invitation.getInvitationId () + "",
                         false);
    Util.addUrlParameter(baseUrl, StringTable.getString(-23318), survey.getSessionId () + "", 
                         false);
    MenuListItem item = new MenuListItem
      (title, label, baseUrl.toString()); 
    // -- Add to the existing structure. --  
    temp.add (item);
    return temp;
  }

  private void validateAttributes
    (ActionMessages errors, String value, String language) 
    throws IOException {
    // Validate the content of the invitee attributes field.  
    BufferedReader reader = new BufferedReader 
      (new StringReader (value));
    // Each non-empty line is one attribute, split at the first match of a fixed pattern into name
    // and value, so a value may itself contain the separator. One line can add two errors, one for
    // the name and one for the value.
    String line;
    while ((line = reader.readLine()) != null) {
      if (line.length() <= 0)
        continue;
      String[] values = line.split (StringTable.getString(1646), 2);
      if ((values == null) || 
          (values.length <= 0))
        continue;
      String name = values[0];
      // A line without the separator has a null value and is reported as missing its value.
      String attributeValue = (values.length > 1) ? values[1] : null;
      // Validate the name and the value separately.  
      if ((name != null) && 
          (name.length() > MAX_NAME_LENGTH)) {
        // A name over 30 characters is reported with its first 20 characters and a suffix string;
        // a 35-character name shows characters 0 to 19.
        String text = 
          name.substring(0, MAX_NAME_LENGTH - 10) + StringTable.getString(245728); 
        String[] stringArray = new String[] {text,
                                     StringTable.getString(185151)};
        addPropertyArrayMessage 
          (errors, StringTable.getString(280244), stringArray, StringTable.getString(486544)); 
      }
      // An empty or missing value is reported with the name shortened to 20 characters plus the
      // suffix whenever it exceeds 20. So a 25-character name is shortened here even though it
      // passed the 30-character check.
      if (Utilities.isNullOrEmpty(attributeValue)) {
        // Convert name to truncated form.  
        if (name.length() > MAX_NAME_LENGTH - 10)
          name = name.substring
            (0, MAX_NAME_LENGTH - 10) + StringTable.getString(245728); 
        addPropertyMessage 
          (errors, StringTable.getString(389472), name, StringTable.getString(486544)); 
      }
      else if (attributeValue.length() > MAX_ATTRIBUTES_LENGTH) {
        // A value over 255 characters is reported with its first MAX_NAME_LENGTH characters plus
        // the suffix; a 300-character value shows characters 0 to 29.
        String text = 
          attributeValue.substring
            (0, MAX_NAME_LENGTH) + StringTable.getString(245728); 
        String[] stringArray = new String[] {
          text,StringTable.getString(280268)};
        addPropertyArrayMessage 
          (errors, StringTable.getString(280244), stringArray, StringTable.getString(486544)); 
      }
    }
  }
  
  private Invitation loadInvitation 
    (User user, InviteeForm iform) 
    throws ServiceException {
    
    // Fetches the form's invitation through InvitationManager for the current user.
    // viewResendInvitations uses it for the default sender name and email.
    InvitationManager manager = InvitationManager.getInstance();
    return manager.getInvitation (user, iform.getInvitationId());
  }

}
