/*
 * Struts dispatch action that manages the invitees of one survey invitation: listing them with a
 * filter and pages, adding them from typed text, an uploaded file or URL, invitee lists or sample
 * definitions, editing one, deleting some or all, resending reminders and exporting. execute
 * checks the survey lock, survey access and the mail server before the base class dispatches to
 * the method named by the request. The view methods check feature access, fill the form through
 * loadFormForMode, set titles and menus through populateSuperForm and forward to a named page. The
 * action methods check access and input or running imports and exports, call the InvitationManager
 * singleton or Invitation, and mostly end in a redirect that carries a message key.
 */
package com.bridalix.survey.view.admin.invitation;

import com.bridalix.survey.bean.ResourceBean;
import com.bridalix.survey.business.ResourceManager;
import com.bridalix.survey.business.ResourceNameManager;
import com.bridalix.survey.business.SurveyManager2;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.AccessControl;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.business.invitation.Invitation;
import com.bridalix.survey.business.invitation.InvitationManager;
import com.bridalix.survey.business.invitation.InvitationSender;
import com.bridalix.survey.business.invitation.InvitationUtil;
import com.bridalix.survey.business.invitation.Invitee;
import com.bridalix.survey.business.invitation.InviteeExportOptions;
import com.bridalix.survey.business.invitation.InviteeFilter;
import com.bridalix.survey.database.InviteeDao;
import com.bridalix.survey.panel.SampleDefinitionInfo;
import com.bridalix.survey.panel.SampleDefinitionInfoList;
import com.bridalix.survey.panel.SampleDefinitionManager;
import com.bridalix.survey.util.DelimitedByteReader;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.admin.ActionUtil;
import com.bridalix.survey.view.admin.AdminActionForm;
import com.bridalix.survey.view.admin.AdminViewDispatchAction;
import com.bridalix.survey.view.admin.Crumbs;
import com.bridalix.survey.view.admin.ImportUtil;
import com.bridalix.survey.view.admin.TableListGenerator;
import com.bridalix.survey.view.util.MenuList;
import com.bridalix.survey.view.util.MenuListItem;
import com.bridalix.survey.view.util.TableBean;
import com.bridalix.survey.view.util.HtmlEntities;
import com.bridalix.survey.view.util.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessages;
import org.apache.struts.action.ActionRedirect;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class InviteeAction extends AdminViewDispatchAction {
	
	/**
	 * Class-wide logger; every handler writes one info line through it, built from getLogStartText
	 * plus invitation and survey ids.
	 */
	protected static Logger log =
		Logger.getLogger("com.bridalix.survey.view.admin.invitation.InviteeAction");
	
	private static final String resendAction = "resend";
	/**
	 * Action menu key passed to setActionMenu in populateSuperForm, together with the survey and
	 * invitation ids.
	 */
	private static final String invitationAction = "invitation";
	
	/**
	 * Forward names handed to prepareForward; each names the page a view method or a failed
	 * validation renders.
	 */
	private static final String addInviteesAction = "addInvitees";
	private static final String listInviteesAction = "listInvitees";
	private static final String resendInvitationAction = "resendInvitation";
	private static final String editInviteeAction = "editInvitee";
	private static final String exportInviteesAction = "exportInvitees";
	private static final String deleteInviteesAction = "deleteInvitees";

	/**
	 * Form modes switched on by loadFormForMode, populateSuperForm and validateForMode;
	 * validateAddMode is only a validateForMode case, and add-screen rendering uses addMode.
	 */
	private static final int addMode = 1;
	private static final int validateAddMode = 2;
	private static final int listMode = 3;
	private static final int resendMode = 4;
	private static final int editMode = 5;
	private static final int exportMode = 6;
	private static final int deleteMode = 7;

	/**
	 * Form property names that field errors are attached to, so the page can show each message
	 * beside the matching input.
	 */
	private static final String inviteesField = "invitees";
	private static final String inviteeListIdsField = "inviteeListIds";
	private static final String sampleDefinitionIdsField = "sampleDefinitionIds";
	private static final String inviteeImportFileField = "inviteeImportFile";
	private static final String inviteeImportUrlField = "inviteeImportURL";
	private static final String reminderSubjectField = "reminderSubject";
	private static final String reminderMessageField = "reminderMessage";
	private static final String fromEmailField = "fromEmail";
	private static final String fromNameField = "fromName";
	private static final String inviteeEmailField = "inviteeEmail";
	private static final String exportEmailField = "exportEmail";
	private static final String delimiterEnteredField = "delimiterEntered";
	private static final String delimiterInFileField = "delimiterInFile";
	private static final String inviteeAttributesField = "inviteeAttributes";
	
	/**
	 * Limits checked by validateAttributes for the name and the value of each name=value attribute
	 * line.
	 */
	private static final int maxAttributeNameLength = 30;
	private static final int maxAttributeValueLength = 65535;
	
	/**
	 * Keys used both in the JSON list filter and as the attribute of the filter-type choices built
	 * in loadInviteeTable.
	 */
	private static final String respondedFilter = "responded";
	private static final String notRespondedFilter = "notResponded";
	
   @Override
	public ActionForward execute(
	      ActionMapping mapping,
	      ActionForm form,
	      HttpServletRequest request,
	      HttpServletResponse response) {

		// Both ids come from the request-bound form and drive every check below.
		InviteeForm theForm = (InviteeForm)form;
		long invitationId = theForm.getInvitationId();
		long surveyId = theForm.getSurveyId();

		User2 user = ActionUtil.getUser(request);
		SurveyProxy currentSurvey =
			SurveyManager2.getSurvey(user, surveyId);
		// A locked survey ends the request here, before any access check or handler runs.
		if (ActionUtil.isLockedForUser(user, currentSurvey)) {
			return prepareSurveyLockedPage(mapping, request, response, theForm);
		}

		// The access check runs only when both ids are positive; with a zero or missing id it is
		// skipped and control falls through to the mail-server check.
		if ((invitationId > 0) && (surveyId > 0) &&
				!SurveyManager2.hasSurveyAccess(user, surveyId, 5)) {
			if (log.isInfoEnabled()) {
				log.info(getLogStartText(user) +
		      	"cannot access invitee screen for invitation  " +
		      	invitationId + ": permission denied.");
			}
			return prepareNoAccessPage(mapping, request, response, theForm);
		}
		
		// Invitees cannot be mailed without a main mail server, so every action is turned back to
		// the survey admin page with a message the user cannot dismiss.
		if (Utilities.isNullOrEmpty(SystemGlobals.getMainMailServer())) {
			return prepareNonRemovableMessageRedirect(mapping, request,
				Util.createUrl(mapping, "surveyAdmin_do", new String[][] {
					{ "action", "viewSurveyAdmin" },
					{ "surveyId", surveyId + "" }
				}),
				"invitations.error.mailServerRequired");
		}

		// Only after all three checks does the base dispatch action run the handler named by the
		// request.
		return super.execute(mapping, form, request, response);
	}

	protected ActionForward unspecified(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		// A request with no action name shows the invitee list.
		return viewInviteeList(mapping, form, request, response);
	}

	protected ActionForward cancelled(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		// Cancel on any invitee screen returns to the invitation detail page.
		return redirectToInvitationDetail(mapping, request, (InviteeForm)form);
	}
	
  public ActionForward viewInviteeList(ActionMapping mapping, ActionForm form,
  		HttpServletRequest request, HttpServletResponse response) {

  	User2 user = ActionUtil.getUser(request);
  	InviteeForm theForm = (InviteeForm)form;
  	// Feature 29 gates every invitee screen and action here except export, which checks feature
  	// 62.
  	if (!AccessControl.hasPluginFeatureAccess(
  			user, 29)) {
			log.info(getLogStartText(user) +
					"does not have invitees access");
			return prepareNoAccessPage(mapping, request, response, theForm);
		}

		if (log.isInfoEnabled()) {
			log.info(getLogStartText(user) +
	      	"is viewing invitee list screen for invitation " +
					theForm.getInvitationId() + 
					", survey " +
					theForm.getSurveyId());
		}

  	// loadFormForMode must run before populateSuperForm: it fills the table, totals and pagination
  	// the list page reads.
  	loadFormForMode(request, theForm, user, listMode);
  	populateSuperForm(mapping, (AdminActionForm)form, request, response, listMode);
  	return prepareForward(mapping, request, listInviteesAction);
  }

  public ActionForward viewAddInvitees(ActionMapping mapping, ActionForm form,
  		HttpServletRequest request, HttpServletResponse response) {

  	User2 user = ActionUtil.getUser(request);
  	InviteeForm theForm = (InviteeForm)form;
  	if (!AccessControl.hasPluginFeatureAccess(
  			user, 29)) {
			log.info(getLogStartText(user) +
					"does not have create invitees access");
			return prepareNoAccessPage(mapping, request, response, theForm);
		}

		if (log.isInfoEnabled()) {
			log.info(getLogStartText(user) +
	      	"is viewing add invitees screen for invitation " +
					theForm.getInvitationId() + 
					", survey " +
					theForm.getSurveyId());
		}

  	loadFormForMode(request, theForm, user, addMode);
  	populateSuperForm(mapping, (AdminActionForm)form, request, response, addMode);
  	return prepareForward(mapping, request, addInviteesAction);
  }

  public ActionForward viewEditInvitee(ActionMapping mapping, ActionForm form,
  		HttpServletRequest request, HttpServletResponse response) {

  	User2 user = ActionUtil.getUser(request);
  	InviteeForm theForm = (InviteeForm)form;
  	if (!AccessControl.hasPluginFeatureAccess(
  			user, 29)) {
			log.info(getLogStartText(user) +
					"does not have create invitees access");
			return prepareNoAccessPage(mapping, request, response, theForm);
		}

		if (log.isInfoEnabled()) {
			log.info(getLogStartText(user) +
	      	"is viewing edit invitee screen for invitee " +
					theForm.getInviteeId() +
					", invitation " +
					theForm.getInvitationId() +
					", survey " +
					theForm.getSurveyId());
		}

  	loadFormForMode(request, theForm, user, editMode);
  	populateSuperForm(mapping, (AdminActionForm)form, request, response, editMode);
  	return prepareForward(mapping, request, editInviteeAction);
  }

  public ActionForward viewDeleteInvitees(ActionMapping mapping, ActionForm form,
  		HttpServletRequest request, HttpServletResponse response) {

  	User2 user = ActionUtil.getUser(request);
  	InviteeForm theForm = (InviteeForm)form;
  	if (!AccessControl.hasPluginFeatureAccess(
  			user, 29)) {
			log.info(getLogStartText(user) +
					"does not have invitees access");
			return prepareNoAccessPage(mapping, request, response, theForm);
		}

		if (log.isInfoEnabled()) {
			log.info(getLogStartText(user) +
	      	"is viewing delete invitee screen for invitation " +
					theForm.getInvitationId() +
					", survey " +
					theForm.getSurveyId());
		}

  	loadFormForMode(request, theForm, user, deleteMode);
  	populateSuperForm(mapping, (AdminActionForm)form, request, response, deleteMode);
  	return prepareForward(mapping, request, deleteInviteesAction);
  }

  public ActionForward viewResendInvitations(ActionMapping mapping, ActionForm form,
  		HttpServletRequest request, HttpServletResponse response) {

  	User2 user = ActionUtil.getUser(request);
  	InviteeForm theForm = (InviteeForm)form;
  	if (!AccessControl.hasPluginFeatureAccess(
  			user, 29)) {
			log.info(getLogStartText(user) +
					"does not have invitees access");
			return prepareNoAccessPage(mapping, request, response, theForm);
		}

		if (log.isInfoEnabled()) {
			log.info(getLogStartText(user) +
	      	"is viewing resend of invitees screen for invitation " +
					theForm.getInvitationId() +
					", survey " +
					theForm.getSurveyId());
		}

		SurveyProxy currentSurvey =
			SurveyManager2.getSurvey(user, theForm.getSurveyId());

		validateForMode(theForm, resendMode);

		// The survey name and URL feed the default reminder subject and message used when the form
		// has none.
		String surveyName = ResourceNameManager.getResourceName(
			3, theForm.getSurveyId());
		String surveyUrl = Util.getSurveyUrl(request, theForm.getSurveyId(), currentSurvey.getCustomId());

		// The appended [ID], [KEY] and [REOPEN] tokens are placeholders left in the default
		// message text for the sender to fill per invitee.
		surveyUrl +=
		"&i=" + "[ID]" +
		"&k=" + "[KEY]" + 
		"&ro=[REOPEN]";

		String reminderSubject = null;
		String reminderMessage = null;
		if (Utilities.isNullOrEmpty(theForm.getReminderSubject())) {
			reminderSubject = Utilities.getMessage("invitation.default.reminder.subject",
     			surveyName, theForm.getUserLanguage());
		}
		if (Utilities.isNullOrEmpty(theForm.getReminderMessage())) {
     	reminderMessage = Utilities.getMessage("invitation.default.reminder.message",
     		surveyUrl, theForm.getUserLanguage());
		}
		theForm.setReminderSubject(reminderSubject);
		theForm.setReminderMessage(HtmlEntities.unescapeMarkup(reminderMessage));

    // The sender fields start from the name and address stored on the invitation.
    Invitation invitation = getInvitation(user, theForm);
		theForm.setFromName(invitation.getFromName());
		theForm.setFromEmail(invitation.getFromEmail());

    // invitees is the list of ids of the invitees to send to
    long[] inviteeIds = parseIdsFromParameters(request, "resend_");
		// Ids from parameters such as resend_12 and resend_40 are joined with commas into the
		// hidden invitees field, which resendInvitations later splits with parseIdList; that
		// parser skips empty tokens.
		StringBuffer sb = new StringBuffer("");
		for (int i = 0; i < inviteeIds.length; i++) {
			sb.append(inviteeIds[i]);
			if (i < inviteeIds.length) {
				sb.append(",");
			}
		}
		theForm.setInvitees(sb.toString());

  	loadFormForMode(request, theForm, user, resendMode);
  	populateSuperForm(mapping, (AdminActionForm)form, request, response, resendMode);
  	return prepareForward(mapping, request, resendInvitationAction);
  }

  public ActionForward viewExportInvitees(ActionMapping mapping, ActionForm form,
  		HttpServletRequest request, HttpServletResponse response) {

  	User2 user = ActionUtil.getUser(request);
  	InviteeForm theForm = (InviteeForm)form;
  	// Collects warnings that do not stop the page: an import running on this invitation, and an
  	// invitation with no invitees.
  	ActionMessages warnings = new ActionMessages();

  	if (!AccessControl.hasPluginFeatureAccess(
  			user, 62)) {
			log.info(getLogStartText(user) +
					"does not have invitee export access");
			return prepareNoAccessPage(mapping, request, response, theForm);
		}

		// An import still running is reported, but the export screen is still shown.
		if (InvitationManager.getInstance().getImportCount(theForm.getInvitationId()) > 0) {
			addUserErrorMessage(warnings, "global.error.importInProgress");
		}

		if (log.isInfoEnabled()) {
			log.info(getLogStartText(user) +
	      	"is viewing export invitees screen for invitation " +
					theForm.getInvitationId() +
					", survey " +
					theForm.getSurveyId());
		}

  	loadFormForMode(request, theForm, user, exportMode);
  	populateSuperForm(mapping, (AdminActionForm)form, request, response, exportMode);

		// Checked after loadFormForMode, which is what sets the invitee count for export mode.
		if (theForm.getInviteeCount() == 0) {
			addSystemInfoMessage(warnings, "invitees.noInvitees");
		}

  	return prepareForward(mapping, request, exportInviteesAction, warnings, null);
  }

  public ActionForward editInvitee(ActionMapping mapping, ActionForm form,
  		HttpServletRequest request, HttpServletResponse response) {

  	InviteeForm theForm = (InviteeForm)form;
  	User2 user = ActionUtil.getUser(request);

  	if (!AccessControl.hasPluginFeatureAccess(
  			user, 29)) {
			log.info(getLogStartText(user) +
					"does not have invitees access");
			return prepareNoAccessPage(mapping, request, response, theForm);
		}

  	// Checks the email address and the length of each attribute line before anything is saved.
  	ActionMessages errors = validateEdit(theForm);

		if (fieldErrorsExist(errors)) {
			// On failure the action is reset so the redisplayed page posts back through the edit
			// view again.
			theForm.setAction("viewEditInvitee");
	  	populateSuperForm(mapping, (AdminActionForm)form, request, response, editMode);
			return prepareForward(mapping, request, editInviteeAction, null, errors);
		}

		// The invitee is loaded by id alone, then compared with the invitation the user can load,
		// so an id from another invitation is refused.
		Invitee invitee = Invitation.getInvitee(theForm.getInviteeId());
		// only an invitee of the invitation on the screen, as its invitee list shows them
		if (invitee.getInvitationId() != InvitationManager.getInstance().getInvitation(user, theForm.getInvitationId()).getInvitationId()) {
			log.info(getLogStartText(user) + "cannot edit invitee " + theForm.getInviteeId() +
				": it is not an invitee of invitation " + theForm.getInvitationId());
			return prepareNoAccessPage(mapping, request, response, theForm);
		}
		invitee.setInviteeEmail(theForm.getInviteeEmail());
		invitee.setInviteeName(theForm.getInviteeName());
		// The attribute text is parsed back from the name=value lines setAttributesText wrote,
		// replacing the invitee's attributes.
		invitee.setAttributes(Utilities.parseAttributes(theForm.getInviteeAttributes()));
		Invitation.saveInvitee(invitee);

		if (log.isInfoEnabled()) {
			log.info(getLogStartText(request) +
				"has edited invitee " + theForm.getInviteeId() +
				", invitation " + theForm.getInvitationId() +
				", survey " + theForm.getSurveyId());
		}

    return redirectToInviteeListWithMessage(mapping, request, theForm, "invitees.confirm");
  }

  public ActionForward resendInvitations(ActionMapping mapping, ActionForm form,
  		HttpServletRequest request, HttpServletResponse response) {

  	User2 user = ActionUtil.getUser(request);
  	InviteeForm theForm = (InviteeForm)form;
  	if (!AccessControl.hasPluginFeatureAccess(
  			user, 29)) {
			log.info(getLogStartText(user) +
					"does not have invitees access");
			return prepareNoAccessPage(mapping, request, response, theForm);
		}

		String listOfInviteeIds = theForm.getInvitees();
		
		// With nothing selected the list page is rebuilt with a warning instead of sending.
		if (Utilities.isNullOrEmpty(listOfInviteeIds)) {
    	ActionMessages messages = new ActionMessages();
    	addUserWarningMessage(messages, "invitees.message.noInviteesSelected");
    	loadFormForMode(request, theForm, user, listMode);
    	populateSuperForm(mapping, (AdminActionForm)form, request, response, listMode);
    	// we show same form again.  At least we show a message indicating that
    	// the user should select a row.
    	return prepareForward(mapping, request, listInviteesAction, messages, null);
		}

    SurveyProxy currentSurvey =
    	SurveyManager2.getSurvey(user, theForm.getSurveyId());
   // TODO can perform validations here if necessary:
   // form not empty, from email not empty, contains [KEY] and [ID] (at least warn)
    String reminderSubject = theForm.getReminderSubject();
    String reminderMessage = theForm.getReminderMessage();
    String fromName = theForm.getFromName();
    String fromEmail = theForm.getFromEmail();

    // Turns the comma-separated id text back into numbers; for "12,34," the result is 12 and 34.
    long[] inviteeIds = parseIdList(listOfInviteeIds);

    InvitationSender inviteeSender = new InvitationSender();
    long invitationId = theForm.getInvitationId();
    // only invitees of this invitation, as its invitee list shows them
    inviteeIds = Arrays.stream(inviteeIds).filter(id -> Invitation.getInvitee(id).getInvitationId() == invitationId).toArray();
    // The invitation is loaded with the system user rather than the request's user; the form's
    // content type travels with the message.
    inviteeSender.startSendingToInvitees(currentSurvey,
    	InvitationManager.getInstance().getInvitation(SystemGlobals.getSystemUser(), invitationId),
    	inviteeIds, fromName, fromEmail, reminderSubject, reminderMessage, theForm.getContentType());

		if (log.isInfoEnabled()) {
			log.info(getLogStartText(user) +
				"has resend invitees for invitation " +
				theForm.getInvitationId() +
				", survey " +
				theForm.getSurveyId());
		}

    return redirectToInviteeListWithMessage(mapping, request, theForm, "invitees.confirm.sent");
  }

  public ActionForward deleteInvitees(ActionMapping mapping, ActionForm form,
      HttpServletRequest request, HttpServletResponse response) {

  	User2 user = ActionUtil.getUser(request);
  	InviteeForm theForm = (InviteeForm)form;

  	InvitationManager manager = InvitationManager.getInstance();

  	if (!AccessControl.hasPluginFeatureAccess(
  			user, 29)) {
			log.info(getLogStartText(user) +
					"does not have invitees access");
			return prepareNoAccessPage(mapping, request, response, theForm);
		}

		// While an export of this invitation is running, deletion is refused and the list reloads
		// with a warning passed through the redirect.
		if (manager.getExportCount(theForm.getInvitationId()) > 0) {
			ActionRedirect forward = prepareRedirect(mapping, request, "invitee_do", new String[][]{
				{"action", "viewInviteeList"},
				{"surveyId", theForm.getSurveyId() + ""},
				{"invitationId", theForm.getInvitationId() + ""}
			});
  		setRedirectMessage(forward, "userWarnings", "global.error.exportInProgress");
  		return forward;
		}

  	Invitation invitation = manager.getInvitation(user, theForm.getInvitationId());

  	// Selected rows arrive as parameters named delete_ followed by the invitee id.
  	long[] inviteeIds = parseIdsFromParameters(request, "delete_");
  	invitation.deleteInvitees(inviteeIds);

		if (log.isInfoEnabled()) {
			log.info(getLogStartText(user) +
				"has deleted selected invitees for invitation " +
				theForm.getInvitationId() +
				", survey " +
				theForm.getSurveyId());
		}

    return redirectToInviteeListWithMessage(mapping, request, theForm, "invitees.confirm.deleted");
	}

  public ActionForward deleteAllInvitees(ActionMapping mapping, ActionForm form,
      HttpServletRequest request, HttpServletResponse response) {

  	User2 user = ActionUtil.getUser(request);
  	InviteeForm theForm = (InviteeForm)form;

  	InvitationManager manager = InvitationManager.getInstance();
  	long invitationId = theForm.getInvitationId();

  	if (!AccessControl.hasPluginFeatureAccess(
  			user, 29)) {
			log.info(getLogStartText(user) +
					"does not have invitees access");
			return prepareNoAccessPage(mapping, request, response, theForm);
		}

		// Both counts are read; when imports and exports are both running the export message wins
		// because it is assigned last.
		long importCount = manager.getImportCount(invitationId);
		long exportCount = manager.getExportCount(invitationId);
		String errorKey = null;
		if (importCount > 0) {
			errorKey = "global.error.importInProgress";
		}
		if (exportCount > 0) {
			errorKey = "global.error.exportInProgress";
		}
		if (errorKey != null) {
  		ActionRedirect forward = redirectToInvitationDetail(mapping, request, theForm);
  		setRedirectMessage(forward, "userWarnings", errorKey);
  		return forward;
		}

  	Invitation invitation = manager.getInvitation(user, invitationId);

  	invitation.deleteAllInvitees();

		if (log.isInfoEnabled()) {
			log.info(getLogStartText(user) +
				"has deleted all invitees for invitation " +
				theForm.getInvitationId() +
				", survey " +
				theForm.getSurveyId());
		}

		return redirectToInviteeListWithMessage(mapping, request, theForm, "invitees.confirm.deleted");
	}

  public ActionForward addInvitees(ActionMapping mapping, ActionForm form,
  		HttpServletRequest request, HttpServletResponse response) {

  	User2 user = ActionUtil.getUser(request);
  	InviteeForm theForm = (InviteeForm)form;
  	if (!AccessControl.hasPluginFeatureAccess(
  			user, 29)) {
			log.info(getLogStartText(user) +
					"does not have create invitees access");
			return prepareNoAccessPage(mapping, request, response, theForm);
		}

		// Checks only that the chosen source has input; the content of typed or imported text is
		// checked further down.
		ActionMessages errors = validateForMode(theForm, validateAddMode);
		if (fieldErrorsExist(errors)) {
    	// The add page needs its list and sample-definition choices reloaded before it can be
    	// shown again with errors.
    	loadSampleAndListChoices(theForm, user);
	  	populateSuperForm(mapping, (AdminActionForm)form, request, response, addMode);
			return prepareForward(mapping, request, addInviteesAction, null, errors);
		}

		long invitationId = theForm.getInvitationId();

		String delimiterEntered = getDelimiter(theForm);
		// Manual entry and file or URL import share one path through a temporary file; invitee
		// lists and sample definitions use their own manager calls.
		boolean isEntryMethod = (theForm.getIsInviteeManual() || theForm.getIsInviteeImport());
		boolean removeDuplicateAddresses = theForm.getRemoveDuplicateAddresses();

		// The duplicate setting is put on the shared manager before adding, passed to addInvitees
		// as well, and saved on the invitation at the end.
		InvitationManager.getInstance().setRemoveDuplicateAddresses(removeDuplicateAddresses);

		if (isEntryMethod) {
			File inputFile = null;
			if (theForm.getIsInviteeManual()) {
				inputFile = ImportUtil.createTmpFileFromContent(user, theForm.getInvitees());
			} else if (theForm.getIsInviteeImport()) {
				// openImportStream may add errors to the same messages, which the fieldErrorsExist
				// check below picks up.
				inputFile = ImportUtil.createTmpFileFromStream(user,
					ImportUtil.openImportStream(errors,
						user,
					theForm.getImportType(),
					theForm.getImportFile(), theForm.getImportURL()));
			}

			// A non-null cause is a message explaining why the file cannot be imported; it is
			// shown beside whichever input supplied the data.
			String cause = InvitationUtil.validateImport(inputFile, delimiterEntered, theForm.getUserLanguage(), theForm.getSurveyId());

			if (theForm.getIsInviteeManual() && cause != null) {
				addFieldError(errors, "global.blankWithParameterOnly", cause, inviteesField);
			}

			// Import type 0 is the uploaded file and 1 is the URL, so the cause is attached to
			// that field.
			if (theForm.getIsInviteeImport() && 0 == theForm.getImportType() && cause != null) {
				addFieldError(errors, "global.blankWithParameterOnly", cause, inviteeImportFileField);
			}

			if (theForm.getIsInviteeImport() && 1 == theForm.getImportType() && cause != null) {
				addFieldError(errors, "global.blankWithParameterOnly", cause, inviteeImportUrlField);
			}

			if (fieldErrorsExist(errors)) {
		    loadSampleAndListChoices(theForm, user);
			  populateSuperForm(mapping, (AdminActionForm)form, request, response, addMode);
		    return prepareForward(mapping, request, addInviteesAction, null, errors);
			}

			// Runs only when validation left no field errors.
			InvitationManager.getInstance().addInvitees(user,
				invitationId, inputFile, delimiterEntered, true, removeDuplicateAddresses);

		} else if (theForm.getIsInviteeList()) {
			InvitationManager.getInstance().copyInvitees(user, invitationId,
				theForm.getInviteeListIds());
		} else if (theForm.getIsSampleDefinition()) {
			InvitationManager.getInstance().addInviteesFromPanel(user, invitationId,
				theForm.getSampleDefinitionIds());
		}

		InvitationManager.getInstance().saveRemoveDuplicateAddresses(invitationId, removeDuplicateAddresses);

		if (log.isInfoEnabled()) {
			log.info(getLogStartText(user) +
	      "has added invitees for invitation " +
				theForm.getInvitationId() +
				", survey " +
				theForm.getSurveyId());
		}

		return redirectToInvitationDetail(mapping, request, theForm);
	}

	public ActionForward sendInvitationNewInvitees(ActionMapping mapping,
		ActionForm form, HttpServletRequest request,
  	HttpServletResponse response)
	{
		User2 user = ActionUtil.getUser(request);
  	InviteeForm theForm = (InviteeForm)form;
  	if (!AccessControl.hasPluginFeatureAccess(
  			user, 29)) {
			log.info(getLogStartText(user) +
					"does not have create invitees access");
			return prepareNoAccessPage(mapping, request, response, theForm);
		}

		long invitationId = theForm.getInvitationId();

		// Asks the manager to send the invitation now to invitees that have not yet received it;
		// the redirect confirms the request on the invitation detail page.
		InvitationManager.getInstance().sendInvitationsOnlyImmediately(invitationId);

		if (log.isInfoEnabled()) {
			log.info(getLogStartText(user) +
					"is sending invitation to new invitees, " +
					"invitation " + invitationId + ", " +
					"survey " + theForm.getSurveyId());
		}
		
		return prepareConfirmSavedRedirect(mapping, request,
			Util.createUrl(mapping, "invitation_do", new String[][] {
				{ "action", "viewInvitationDetail" },
				{ "surveyId", theForm.getSurveyId() + "" },
				{ "invitationId", theForm.getInvitationId() + "" }
			}),
			"invitation.newInvitees.sendConfirm");
	}

  public ActionForward exportInvitees(ActionMapping mapping, ActionForm form,
  		HttpServletRequest request, HttpServletResponse response) {

  	User2 user = ActionUtil.getUser(request);
  	InviteeForm theForm = (InviteeForm)form;
		if (!AccessControl.hasPluginFeatureAccess(
				user, 62)) {
			log.info(getLogStartText(user) +
					"does not have invitee export access");
			return prepareNoAccessPage(mapping, request, response, theForm);
		}

  	// Export needs a valid email address and a delimiter; on failure the export page is redrawn
  	// without reloading its defaults.
  	ActionMessages errors = validateForMode(theForm, exportMode);
		if (fieldErrorsExist(errors)) {
	  	populateSuperForm(mapping, (AdminActionForm)form, request, response, exportMode);
			return prepareForward(mapping, request, exportInviteesAction, null, errors);
		}

    SurveyProxy currentSurvey =
    	SurveyManager2.getSurvey(user, theForm.getSurveyId());

    InviteeExportOptions options = new InviteeExportOptions();
    options.setEmail(theForm.getExportEmail());
    options.setIncludeInviteeLink(theForm.getExportIncludeInviteeLink());
    // getDelimiter falls to its last branch for export, so the delimiter typed on the export page
    // is used.
    options.setDelimiter(getDelimiter(theForm));
    options.setLanguage(theForm.getUserLanguage());
		// The survey link gets key placeholders appended so each exported row can carry its own
		// invitee link.
		options.setSurveyUrl(InvitationUtil.appendKeyPlaceholders(
				Util.getSurveyUrl(request, currentSurvey.getSurveyId(), currentSurvey.getCustomId())));

    // exportTypeToCode converts the page's choice index into the code the manager expects.
    InvitationManager.getInstance().exportInvitees(user, currentSurvey,
    	theForm.getInvitationId(), exportTypeToCode(theForm), options);

		if (log.isInfoEnabled()) {
			log.info(getLogStartText(user) +
				"has exported invitees for invitation " +
				theForm.getInvitationId() +
				", survey " +
				theForm.getSurveyId());
		}

		return prepareConfirmSavedRedirect(mapping, request,
			Util.createUrl(mapping, "invitation_do", new String[][] {
				{ "action", "viewInvitationDetail" },
				{ "surveyId", theForm.getSurveyId() + "" },
				{ "invitationId", theForm.getInvitationId() + "" }
			}),
			"global.threadStarted");
	}
  
   @Override
	protected void populateSuperForm(ActionMapping mapping, AdminActionForm theForm,
			HttpServletRequest request, HttpServletResponse response, int formMode) {

   	InviteeForm form = (InviteeForm)theForm;
   	
		long invitationId = form.getInvitationId();
		long surveyId = form.getSurveyId();
		// Leave-page confirmation is on for every mode and switched off again for the read-only
		// list.
		theForm.setConfirmExit(true);

		this.setContextGuide(mapping, theForm, request, "invitation", (String [][])null, true);

		User2 user = ActionUtil.getUser(request);
	  SurveyProxy currentSurvey =
			SurveyManager2.getSurvey(user, surveyId);
	  
	  // Loaded once here for the title and the breadcrumb trail that ends at the invitation detail
	  // page.
	  Invitation invitation = InvitationManager.getInstance().getInvitation(user, form.getInvitationId());
		String invitationName = invitation.getInvitationName();
		MenuList crumbs = buildInvitationMenu(mapping, user, currentSurvey, invitation);
		setCrumbs(theForm, request, crumbs, form.getInvitationId(), 11, 0);

		setActionMenu(mapping, theForm, request, invitationAction, new String[][] { { "surveyId", surveyId + "" }, { "invitationId", invitationId + "" } } );

	  // Each mode picks its icon and title key, with the invitation name as the title argument; an
	  // unmatched mode keeps no page attributes.
	  switch (formMode) {
	    case addMode:
	    	setPageAttributes(theForm, "images/big/invitees_add_48_48.png", "invitees.title.add",
          invitationName);
	    	break;
	    case listMode:
	    	theForm.setConfirmExit(false);
	    	setPageAttributes(theForm, "images/big/invitees_48_48.png", "invitees.title",
        	invitationName);
	    	break;
	    case resendMode:
	    	setPageAttributes(theForm, "images/big/invitees_48_48.png", "invitees.title.resend",
	    		invitationName);
	    	break;
	    case editMode:
	    	setPageAttributes(theForm, "images/big/invitee_edit_48_48.png", "invitees.title.edit",
	    		invitationName);
	    	break;
	    case exportMode:
	    	setPageAttributes(theForm, "images/big/invitees_export_48_48.png", "invitation.exportInvitees",
	    		invitationName);
	    	break;
	    case deleteMode:
	    	setPageAttributes(theForm, "images/big/invitees_delete_48_48.png", "invitees.title.delete",
	    		invitationName);
	    	break;
	  }

	}

   /**
    * Shared by edit, resend, delete and delete-all to return to the invitation's invitee list with
    * a confirmation message.
    */
   private ActionRedirect redirectToInviteeListWithMessage(ActionMapping mapping, HttpServletRequest request,
		InviteeForm theForm, String messageKey) {
		return prepareConfirmSavedRedirect(mapping, request,
			Util.createUrl(mapping, "invitee_do", new String[][] {
				{ "action", "viewInviteeList" },
				{ "surveyId", theForm.getSurveyId() + "" },
				{ "invitationId", theForm.getInvitationId() + "" }
			}),
			messageKey);
   }
   
   /**
    * Manual entry reads the typed delimiter and file or URL import the delimiter set for the file;
    * any other case, export included, uses the typed delimiter.
    */
   private String getDelimiter(InviteeForm theForm) {
   	String delimiter = ",";
		if (theForm.getIsInviteeManual()) {
			delimiter = theForm.getDelimiterEntered();
		} else if (theForm.getIsInviteeImport()) {
			delimiter = theForm.getDelimiterInFile();
		} else {
			delimiter = theForm.getDelimiterEntered();
		}
		return delimiter;
   }

	private ActionRedirect redirectToInvitationDetail(ActionMapping mapping, HttpServletRequest request, InviteeForm theForm) {
		return prepareRedirect(mapping, request, "invitation_do", new String[][]{
			{"action", "viewInvitationDetail"},
			{"surveyId",  theForm.getSurveyId() + ""},
			{"invitationId",  theForm.getInvitationId() + ""}
		});
	}

	/**
	 * Parses the ids of inviteess from the request parameters.
	 * The invitee id input controls begin with the given prefix such as
	 * resend_ or delete_ and following this a number representing the
	 * invitee id is appended.
	 */
  private long[] parseIdsFromParameters(HttpServletRequest request, String prefix) {
  	// TODO: add consistency checking and exception handling
  	final int maxScan = 100;
  	// Matching ids fill a 100-slot buffer; only the filled prefix is copied out, and no match
  	// gives an empty array.
  	long[] inviteeIds = new long[maxScan];
  	int i = 0;
		int index = prefix.length();
  	Enumeration names = request.getParameterNames();
    while (names.hasMoreElements()) {
			String name = (String)names.nextElement();
      if (name.startsWith(prefix)) {
      	// The text after the prefix must be a number; delete_57 gives 57.
      	long inviteeId = Long.parseLong(name.substring(index));
				inviteeIds[i++] = inviteeId;
      }
  	}
    if (i == 0) {
    	return new long[0];
    }
  	long[] inviteeIds2 = new long[i];
  	for (i = 0; i < inviteeIds2.length; i++) {
  		inviteeIds2[i] = inviteeIds[i];
  	}
  	return inviteeIds2;
  }

  private long[] parseIdList(String listOfInviteeIds) {
  	final int maxScan = 100;
  	long[] inviteeIds = new long[maxScan];
  	String key = null;
  	DelimitedByteReader byteReader = null;
		// The id list is a single-character comma-delimited byte stream, decoded with the system
		// character encoding.
		String inviteeField = String.valueOf(",");
		String encoding = SystemGlobals.getCharacterEncoding();
  	int i = 0;
	try {
		byteReader = new DelimitedByteReader(listOfInviteeIds.getBytes(encoding),
			 listOfInviteeIds.getBytes(encoding).length, inviteeField.charAt(0));
		while (byteReader.hasNext()) {
			key = byteReader.nextToken(encoding);
			// Empty tokens, such as one after a trailing comma, are skipped.
			if (!Utilities.isNullOrEmpty(key)) {
				long inviteeId = Long.parseLong(key);
				inviteeIds[i++] = inviteeId;
			}
  	}
	} catch (UnsupportedEncodingException e) {
		// If the system encoding is unsupported, whatever ids were read so far are returned.
		return Arrays.copyOf(inviteeIds, i);
	}
    return Arrays.copyOf(inviteeIds, i);
  }

	private void loadFormForMode(HttpServletRequest request, InviteeForm theForm,
  		User2 user, int formMode) {

		SurveyProxy currentSurvey =
			SurveyManager2.getSurvey(user, theForm.getSurveyId());
		InvitationManager manager = InvitationManager.getInstance();

    Invitation invitation = manager.getInvitation(user,
    			theForm.getInvitationId());

    // Every mode needs the invitation name and the stored duplicate-address setting.
    theForm.setInvitationName(invitation.getInvitationName());
		theForm.setRemoveDuplicateAddresses(manager.hasRemoveDuplicateAddresses(theForm.getInvitationId()));

    switch (formMode) {
      case addMode:
        loadSampleAndListChoices(theForm, user);
        // The add page opens on manual entry with import type 0 and comma delimiters for both the
        // typed and the file fields.
        theForm.setIsInviteeManual(true);
        theForm.setImportType(0); // File
        theForm.setDelimiterEntered(",");
        theForm.setDelimiterInFile(",");
      	break;
      case listMode:
      	// The table fills the total that buildPaginationMenu then splits into pages from the
      	// form's from and range.
      	loadInviteeTable(request, theForm, user, invitation);
				setPendingSendMessages(theForm, user, currentSurvey, invitation);
      	theForm.setPages(ActionUtil.buildPaginationMenu(theForm.getFrom(), theForm.getRange(), theForm.getTotal(), theForm.getUserLanguage()));
      	break;
      case editMode:
      	Invitee invitee = Invitation.getInvitee(theForm.getInviteeId());
      	// The edit fields are filled only for an invitee that exists and belongs to this
      	// invitation; otherwise they stay as posted.
      	if (invitee != null && invitee.getInvitationId() == invitation.getInvitationId()) {
	      	theForm.setInviteeEmail(invitee.getInviteeEmail());
	      	theForm.setInviteeName(invitee.getInviteeName());
	      	setAttributesText(theForm, invitee);
      	}
      	break;
       case exportMode:
       	// Export defaults to the user's own email address, type 0 and a comma delimiter.
       	theForm.setExportEmail(user.getPreferences().getEmail());
       	theForm.setExportType(0);
       	theForm.setDelimiterEntered(",");
       	theForm.setInviteeCount(invitation.getInviteeCount());
       	break;
    }
  }
  
  private void setPendingSendMessages(InviteeForm theForm, User2 user,
		SurveyProxy survey, Invitation invitation) {
	
		// A sent date of 0 means the invitation has not gone out, so no pending-send notices
		// apply.
		if (invitation.getInvitationSentDate() == 0) {
			// not sent yet so we are not expecting any emails
			return;
		}
		
		// Unsent invitees after the first send mean new invitees were added, so the list offers to
		// send to them.
		if (new InviteeDao().countUnsent(invitation.getInvitationId()) > 0) {
      theForm.setShowSendToNewInviteesMsg(true);
		}
		
		// Any task status other than COMPLETED shows the notice to wait for reminders.
		boolean noPendingRemd = Utilities.isSameText(
				InvitationManager.getInstance().getInvitationTaskStatus(user, survey, invitation),
				"COMPLETED");

		if (!noPendingRemd) {
      theForm.setShowWaitForRemdMsg(true);
		}
  }

  /**
   * Writes one attribute per line from each map entry's toString, which for the standard java.util
   * maps is name=value, the same form validateAttributes splits at the first '='.
   */
  private void setAttributesText(InviteeForm theForm, Invitee invitee) {
  	StringBuffer sb = new StringBuffer();
  	Set attributes = invitee.getAttributes().entrySet();
  	Iterator itr = attributes.iterator();
  	while (itr.hasNext()) {
  		Map.Entry entry = (Map.Entry)itr.next();
  		sb.append(entry.toString()).append("\n");
  	}

  	theForm.setInviteeAttributes(sb.toString());
  }

  private void loadSampleAndListChoices(InviteeForm theForm, User2 user) {
		// Invitee lists come from the resource manager for the user with 1 passed as the second
		// argument.
		theForm.setInviteeLists(Utilities.toList(ResourceManager.getInstance().
			getInviteeLists(user, 1)));
	  SampleDefinitionInfoList sdList = SampleDefinitionManager.getInstance().getSampleDefinitionList(user);
	  // With no sample-definition list the form gets an empty list, so the page still has choices
	  // to render.
	  if (null == sdList) {
	    theForm.setSampleDefinitions(new ArrayList());
	  } else {
	  	ArrayList valueLabels = new ArrayList(sdList.size());
	  	for (int i = 0; i < sdList.size(); i++) {
	  		SampleDefinitionInfo def = sdList.getInfo(i);
	  		// Only valid definitions are offered, each as a bean holding its id and name.
	  		if (def.isValid()) {
		  		ResourceBean bean = new ResourceBean();
		  		bean.setResourceId(def.getSampleDefinitionId());
		  		bean.setResourceName(def.getName());
		  		valueLabels.add(bean);
	  		}
	  	}
	    theForm.setSampleDefinitions(valueLabels);
	  }
  }

  private void loadInviteeTable(HttpServletRequest request, InviteeForm theForm,
    	User2 user, Invitation invitation) {
		int range = theForm.getRange();
		int from = theForm.getFrom();
		InviteeFilter filter = new InviteeFilter(theForm.getInvitationId());
		filter.setRange(range);
		filter.setFromRow(from);

		String urlQueryFilter = theForm.getFilter();
		// A saved filter is kept in a cookie named inviteeFilter plus the invitation id,
		// URL-encoded as UTF-8.
		String sessionQueryFilter = Util.getCookieValue(request, "inviteeFilter" + theForm.getInvitationId());

		try {
			if (!Utilities.isNullOrEmpty(sessionQueryFilter))
				sessionQueryFilter  = URLDecoder.decode(sessionQueryFilter, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// ignore
		}

		if (!Utilities.isNullOrEmpty(urlQueryFilter)  || !Utilities.isNullOrEmpty(sessionQueryFilter)) {
			JSONParser parser = new JSONParser();
			JSONObject json = null;
			try {
				// A missing side parses as an empty object; putAll then makes a cookie value
				// replace the URL value under the same key.
				json = (JSONObject)parser.parse(Utilities.isNullOrEmpty(urlQueryFilter) ? "{}" : urlQueryFilter );
				JSONObject jsonCookie = (JSONObject)parser.parse(Utilities.isNullOrEmpty(sessionQueryFilter) ?
						"{}" : sessionQueryFilter );
				json.putAll(jsonCookie);

				filter.setEmail((String)json.get("email"));
				filter.setName((String)json.get("name"));

				String userLanguage = theForm.getUserLanguage();
				String responsdedParam = (String)json.get(respondedFilter);
				// Filter values are the localized yes or no words, so a filter saved in one
				// language matches only that language's text.
				filter.setResponded(Utilities.isNullOrEmpty(responsdedParam) ? false :
						responsdedParam.equals(Utilities.getMessage("global.yes", userLanguage)));
				String notRespondedParam = (String)json.get(respondedFilter);
				filter.setNotResponded(Utilities.isNullOrEmpty(notRespondedParam) ? false :
						notRespondedParam.equals(Utilities.getMessage("global.no", userLanguage)));

			} catch (ParseException e) {
				// A malformed filter is logged and the list is built with paging only.
				log.error("InviteeAction.populateInviteesInForm(): could not parse filter, will continue without it. " + urlQueryFilter);
			}
		}

		TableBean table =
			TableListGenerator.getInvitees(user, theForm.getSurveyId(), filter);

		theForm.setInviteeTable(table);
		// The total is counted with the same filter, so pagination follows the filtered rows.
		theForm.setTotal(new InviteeDao().countInvitees(filter));

		SurveyProxy survey = SurveyManager2.getSurvey(user, theForm.getSurveyId());

		String currentLanguage = user.getPreferences().getLanguage();
		ArrayList valueLabels = new ArrayList();
		ResourceBean bean = new ResourceBean();
		// Email and name filters are offered only when the survey's anonymity setting is 0.
		if (survey.getInvitationsAnonymity() == 0) {
			bean.setResourceName(Utilities.getMessage("global.email", currentLanguage));
			bean.setAttribute("email");
			valueLabels.add(bean);

			bean = new ResourceBean();
			bean.setResourceName(Utilities.getMessage("global.name", currentLanguage));
			bean.setAttribute("name");
			valueLabels.add(bean);
		}

		bean = new ResourceBean();
		bean.setResourceName(Utilities.getMessage("invitees.responded", currentLanguage));
		bean.setAttribute(respondedFilter);
		valueLabels.add(bean);

		bean = new ResourceBean();
		bean.setResourceName(Utilities.getMessage("invitees.notResponded", currentLanguage));
		bean.setAttribute(notRespondedFilter);
		valueLabels.add(bean);

		theForm.setFilterTypes(valueLabels);

		// The resend button appears only when the generated table's first attribute is the text
		// true.
		theForm.setShowResendButton(table.getAttribute1() != null && table.getAttribute1().equals("true"));
	}

  private ActionMessages validateEdit(InviteeForm form) {

  	String lang = form.getUserLanguage();
  	ActionMessages errors = new ActionMessages();

  	String infElem = form.getInviteeEmail();
		// A missing address and a malformed one give the same error on the email field.
		if (Utilities.isNullOrEmpty(infElem) || !Utilities.isValidEmail(infElem)) {
			addFieldError(errors, "global.error.invalidEmail", inviteeEmailField);
		}

		validateAttributes(errors, form.getInviteeAttributes(), lang);

    return errors;
  }

	private ActionMessages validateForMode(InviteeForm theForm, int formMode) {

  	String lang = theForm.getUserLanguage();
  	ActionMessages errors = new ActionMessages();

  	// validateAddMode checks only the input of the chosen source; resendMode checks sender and
  	// reminder text; exportMode checks address and delimiter; other modes return no errors.
  	switch (formMode) {
	    case validateAddMode:
	    	if (theForm.getIsInviteeManual()) {
	  			ActionUtil.validateRequired(errors, inviteesField, theForm.getInvitees(),
	    				"invitation.invitees", lang);
	  			ActionUtil.validateRequired(errors, delimiterEnteredField, theForm.getDelimiterEntered(),
	  					"global.delimiter", lang);
	    	} else if (theForm.getIsInviteeList()) {
	    		 long[] ids = theForm.getInviteeListIds();
	    		 if (ids == null || ids.length == 0) {
	    		    addFieldError(errors, "invitation.error.nothingToValidate", inviteeListIdsField);
	    		 }
	    	} else if (theForm.getIsSampleDefinition()) {
	    		 long[] ids = theForm.getSampleDefinitionIds();
	    		 // A first id of 0 counts as no selection, as when the list's placeholder entry is
	    		 // the one chosen.
	    		 if (ids == null || ids.length == 0 || ids[0] == 0) {
	    		    addFieldError(errors, "invitation.error.nothingToValidate", sampleDefinitionIdsField);
	    		 }
	    	} else if (theForm.getIsInviteeImport()) {
	  			ActionUtil.validateRequired(errors, delimiterInFileField, theForm.getDelimiterInFile(),
	    				"global.delimiter", lang);
	  			// ImportUtil decides whether the file or the URL is required from the import type.
	  			ImportUtil.validateImportInput(errors, theForm.getImportType(),
	  			  theForm.getImportFile(), theForm.getImportURL());
	    	}
	    	break;
      case resendMode:
      	if (Utilities.isNullOrEmpty(theForm.getFromEmail())) {
      		addFieldError(errors, "global.error.invalidEmail", fromEmailField);
      	} else if (!Utilities.isValidEmail(theForm.getFromEmail())) {
    			addFieldError(errors, "global.error.invalidEmail", fromEmailField);
      	}
      	if (Utilities.isNullOrEmpty(theForm.getFromName())) {
      		addFieldError(errors, "global.error.invalidEmail", fromNameField);
      	}
      	if (Utilities.isNullOrEmpty(theForm.getReminderSubject())) {
      		addFieldError(errors, "global.error.invalidEmail", reminderSubjectField);
      	}
      	if (Utilities.isNullOrEmpty(theForm.getReminderMessage())) {
      		addFieldError(errors, "global.error.invalidEmail", reminderMessageField);
      	}
      	// The reminder should contain both [KEY] and [ID]; a message missing either one is tested
      	// here.
      	if (!Utilities.isNullOrEmpty(theForm.getReminderMessage())
      			&& (theForm.getReminderMessage().indexOf("[KEY]") == -1
      	 		|| theForm.getReminderMessage().indexOf("[ID]") == -1)) {
     			addUserWarningMessage(new ActionMessages(), "invitation.warning.reminderText");
      	}
      	break;
      case exportMode:
      	// The validity test runs only when validateRequired returns true, so an empty address gets
      	// one error, not two.
      	if (ActionUtil.validateRequired(errors, exportEmailField, theForm.getExportEmail(),
      				"global.email", lang)
      			&& !Utilities.isValidEmail(theForm.getExportEmail())) {
      		addFieldError(errors, "global.error.invalidEmail", exportEmailField);
      	}
     		ActionUtil.validateRequired(errors, delimiterEnteredField,
    				theForm.getDelimiterEntered(), "global.delimiter", lang);
       	break;
    }
  	return errors;
  }

  private int exportTypeToCode(InviteeForm form) {
  	// Maps choice indexes to manager codes: 0 gives 1, 1 gives 3, 2 gives 4, 3 gives 2, and any
  	// other index gives 1.
  	switch (form.getExportType()) {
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

  private static MenuList buildInvitationMenu(ActionMapping mapping, User2 user, SurveyProxy survey,
  		Invitation invitation) {
    // Starts from the survey's breadcrumb trail and adds a last item that links to this
    // invitation's detail page.
    MenuList crumbs = Crumbs.getCrumbs(mapping, user,
		    survey.getSurveyId(), 2, 12);
    String iconFile = "images/small/invitations_11_11.png";
  	String title = invitation.getInvitationName();
    ActionForward forward = mapping.findForward("invitation_do");
		StringBuffer sb = new StringBuffer(forward.getPath());
		Util.addUrlParameter(sb, "action", "viewInvitationDetail", true);
		Util.addUrlParameter(sb, "invitationId", invitation.getInvitationId() + "", false);
		Util.addUrlParameter(sb, "surveyId", survey.getSurveyId() + "", false);
    crumbs.add(new MenuListItem(iconFile, title, sb.toString()));
    return crumbs;
  }

  private void validateAttributes(ActionMessages errors, String attributes, String lang) {
    try {
    	BufferedReader reader = new BufferedReader(new StringReader(attributes));
    	String line;
    	while ( (line = reader.readLine()) != null ) {
    		// Blank lines are skipped; each other line is split at its first '=', so a value may
    		// itself contain '='.
    		if (line.length() > 0) {
    			String[] parts = line.split("=", 2);
    			if (parts != null && parts.length > 0) {
    				String name = parts[0];
    				String value = (parts.length > 1) ? parts[1] :  null;
    				// A name over 30 characters is reported with its first 20 characters plus two
    				// dots; a 35-character name shows 20 characters and "..".
    				if (name != null && name.length() > maxAttributeNameLength) {
    					String abbreviation = name.substring(0, maxAttributeNameLength -10) + "..";
    					addFieldError(errors, "global.error.textLength",
    							new String[] { abbreviation, String.valueOf(maxAttributeNameLength) }, inviteeAttributesField);
    				} else if (value != null && value.length() > maxAttributeValueLength) {
    					String abbreviation = value.substring(0, maxAttributeNameLength) + "..";
    					addFieldError(errors, "global.error.textLength",
    							new String[] { abbreviation, String.valueOf(maxAttributeValueLength) }, inviteeAttributesField);
    				}
    			}
        }
    	}
    } catch (Throwable t) {
    	// readLine declares IOException although a StringReader supplies the text; the throwable
    	// is passed on unchanged and unchecked.
    	throw sneakyThrow(t);
    }
	}

    private Invitation getInvitation(User2 user, InviteeForm theForm) {
    	// Used by viewResendInvitations to prefill the sender name and address.
    	return InvitationManager.getInstance().getInvitation(user,
    			theForm.getInvitationId());
    }

    // Rethrows any throwable unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    	// The cast to the type parameter is erased, so no cast check happens and the original
    	// throwable propagates; the RuntimeException return type lets callers write throw
    	// sneakyThrow(t).
    	throw (T) thrown;
    }
}
