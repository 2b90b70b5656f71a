/*
 * Handles the admin report pages for a survey's responses: a paged list of respondents, the detail
 * of one response, deletion of chosen responses, and reopening chosen responses by emailing each
 * respondent a fresh link. Each public action checks the same things in the same order: login,
 * then a feature code through AccessControl, then a survey permission through SurveyManager. Only
 * after those checks does it touch data. List rendering runs loadRespondents, populatePaging and
 * populateSuperForm in turn, all writing into the shared ResponsesForm. Delete and reopen finish
 * with a redirect back to the list, carrying the survey id and the page start.
 */
package com.bridalix.survey.view.admin.report;

import errors.SurveyException;

import com.bridalix.survey.bean.RespondentBean;
import com.bridalix.survey.business.AccessControl;
import com.bridalix.survey.business.AccessDeniedException;
import com.bridalix.survey.business.Interview;
import com.bridalix.survey.business.ListItem;
import com.bridalix.survey.business.LookupCache;
import com.bridalix.survey.business.PipingException;
import com.bridalix.survey.business.RespondentManager;
import com.bridalix.survey.business.Survey;
import com.bridalix.survey.business.SurveyManager;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.User;
import com.bridalix.survey.business.invitation.Invitation;
import com.bridalix.survey.business.invitation.Invitee;
import com.bridalix.survey.util.MailSender;
import com.bridalix.survey.util.RecipientAddress;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.admin.AdminActionForm;
import com.bridalix.survey.view.admin.AdminDispatchAction;
import com.bridalix.survey.view.admin.AdminViewUtils;
import com.bridalix.survey.view.admin.exception.ViewException;
import com.bridalix.survey.view.util.MenuList;
import com.bridalix.survey.view.util.Util;

import strings.StringTable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;

import javax.mail.internet.AddressException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessages;

/**
 * Struts dispatch action; each public method takes the usual mapping, form, request and response
 * and returns where the request goes next.
 */
public class ResponsesAction extends AdminDispatchAction {

	private static final String RESPONSES_PATH = "responses";
	private static final String SINGLE_RESPONSE_PATH = "singleResponse";

	public ActionForward viewManageResponses(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// An anonymous caller's servlet path plus query string is stored as a request attribute
		// before forwarding, so the address asked for travels with the forward.
		if (!AdminViewUtils.isLoggedIn(request.getSession()))
			{
			request.setAttribute(StringTable
					.getString(466114), request.getServletPath()
					+ StringTable.getString(1722)
					+ request.getQueryString());
			return forwardTo(mapping, request, StringTable
					.getString(465475));
			}
		ResponsesForm responsesForm = (ResponsesForm) form;
		User user = AdminViewUtils.getCurrentUser(request);
		String language = responsesForm.getUserLanguage();
		// The survey id comes from the request and defaults to 0 when absent.
		long surveyId = Util.getRequestLongValue(request, StringTable
				.getString(-23318), 0L);
		String surveyName = (LookupCache.lookup(3, surveyId));
		// Feature 45 gates the list page and permission 11 gates the survey itself. Either refusal
		// is logged and sent to forwardTertiary rather than raising an error.
		if (!AccessControl.hasFeatureAccess(user, 45))
			{
			AppLog.info(buildUserLabel(user)
					+ StringTable.getString(466128));
			return forwardTertiary(mapping, request, response, responsesForm);
			}
		if (!SurveyManager.hasSurveyPermission(user, surveyId, 11))
			{
			AppLog.info(buildUserLabel(user)
					+ StringTable.getString(465859)
					+ surveyName
					+ StringTable.getString(402707) + surveyId
					+ StringTable.getString(336143));
			return forwardTertiary(mapping, request, response, responsesForm);
			}
		Survey survey = SurveyManager.getSurvey(user, surveyId);
		responsesForm.setCompletedResponsesCount(survey.getNumber());
		responsesForm.setStoredResponsesCount(survey.getSessionStart());
		responsesForm.setOngoingResponsesCount(survey.getWidth());
		// The request parameter wins over the page start already held in the form.
		int from = Util.getRequestIntValue(request, StringTable
				.getString(407908), responsesForm.getFrom());
		int range = responsesForm.getRange();
		// The count from getSessionStart is the paging total; it is also stored as the
		// stored-responses count just above.
		long total = survey.getSessionStart();
		// A null request means no selections or typed emails are carried over on a fresh view.
		loadRespondents(null, responsesForm, user, surveyId, from, range);
		populatePaging(responsesForm, from, range, total, language);
		responsesForm.setSurveyId(surveyId);
		responsesForm.setSurveyName(surveyName);
		responsesForm.setResourceName(surveyName);
		responsesForm.setDeleteMessage(Utilities
				.getLocalizedText(StringTable
						.getString(466189), language));
		if (AppLog.isInfoEnabled())
			AppLog
					.info(buildUserLabel(user)
							+ StringTable.getString(466223)
							+ surveyName
							+ StringTable.getString(402707)
							+ surveyId
							+ StringTable.getString(336143));
		// Must follow setSurveyId and setResourceName, since populateSuperForm reads both back
		// from the form for navigation and the page header.
		populateSuperForm(mapping, responsesForm, request, response, -1);
		return forwardTo(mapping, request, StringTable
				.getString(465585));
	}

	public ActionForward viewSingleResponse(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		ResponsesForm responsesForm = (ResponsesForm) form;
		// Single-response pages use the simple layout.
		responsesForm.setIsSimpleLayout(true);
		HttpSession session = request.getSession();
		// Unlike the list page, refusals here go through forwardNotAllowed's redirect instead of
		// forwardTertiary.
		if (session == null
				|| !AdminViewUtils.isLoggedIn(session))
			return forwardNotAllowed(mapping, request);
		User user = AdminViewUtils.getCurrentUser(request);
		String language = responsesForm.getUserLanguage();
		long sid = Util.getRequestLongValue(request, StringTable
				.getString(-23318), 0L);
		String displayName = (LookupCache.lookup(3, sid));
		if (!AccessControl.hasFeatureAccess(user, 43))
			{
			AppLog.info(buildUserLabel(user)
					+ StringTable.getString(465800));
			return forwardNotAllowed(mapping, request);
			}
		if (!SurveyManager.hasSurveyPermission(user, sid, 11))
			{
			AppLog.info(buildUserLabel(user)
					+ StringTable.getString(465859)
					+ displayName
					+ StringTable.getString(402707) + sid
					+ StringTable.getString(336143));
			return forwardNotAllowed(mapping, request);
			}
		Survey survey = SurveyManager.getSurvey(user, sid);
		long rid = Util.getRequestLongValue(request, StringTable
				.getString(343235), 0L);
		// Passing true here differs from reopenRespondents, which loads with false. A missing
		// interview, including the default id 0 when the parameter is absent, ends in a
		// ViewException naming both ids.
		Interview iv = RespondentManager.loadInterview(survey, rid, true);
		if (iv == null)
			throw new ViewException(
					StringTable.getString(465913),
					StringTable.getString(465947) + rid
							+ StringTable.getString(466025)
							+ sid);
		fillResponseDetails(responsesForm, user, survey, iv);
		if (AppLog.isInfoEnabled())
			AppLog.info(buildUserLabel(user)
					+ StringTable.getString(466049) + rid
					+ StringTable.getString(359170) + displayName
					+ StringTable.getString(402707) + sid
					+ StringTable.getString(336143));
		responsesForm.setSurveyId(sid);
		responsesForm.setSurveyName(displayName);
		// The resource name is a localized label, a separator entry and the respondent id, for
		// example label + separator + "42".
		responsesForm
				.setResourceName(new StringBuffer().append(Utilities
						.getLocalizedText(
								StringTable.getString(466081),
								language)).append(
						StringTable.getString(1594)).append(rid)
						.append("").toString());
		responsesForm.setIsSimpleLayout(true);
		return forwardTo(mapping, request, StringTable
				.getString(466099));
	}

	public ActionForward deleteResponses(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		if (!AdminViewUtils.isLoggedIn(request.getSession()))
			{
			return forwardTo(mapping, request,
					StringTable.getString(465475));
			}
		ResponsesForm responsesForm = (ResponsesForm) form;
		User user = AdminViewUtils.getCurrentUser(request);
		if (!AccessControl.hasFeatureAccess(user, 42))
			{
			AppLog.info(buildUserLabel(user)
					+ StringTable.getString(465698));
			return forwardTertiary(mapping, request, response, responsesForm);
			}
		// Survey id is read from the posted form, not from a request parameter, and deletion needs
		// permission 7 rather than 11.
		long sid = responsesForm.getSurveyId();
		Survey survey = SurveyManager.getSurvey(user, sid);
		String displayName = (LookupCache.lookup(3, sid));
		if (!SurveyManager.hasSurveyPermission(user, sid, 7))
			{
			AppLog.info(buildUserLabel(user)
					+ StringTable.getString(465744)
					+ displayName
					+ StringTable.getString(402707) + sid
					+ StringTable.getString(336143));
			return forwardTertiary(mapping, request, response, responsesForm);
			}
		removeResponses(request, user, survey);
		long total = survey.getSessionStart();
		int from = responsesForm.getFrom();
		// Pulls the page start back one page when it now lies past the total. For example, from
		// 101, range 50 and total 100 give from 51, so the redirect does not land on an empty
		// page.
		if (from > total)
			from -= responsesForm.getRange();
		String params[][] = {
				{
						StringTable.getString(256486),
						StringTable.getString(406396)
				},
				{
						StringTable.getString(-23318),
						new StringBuffer().append(sid).append("")
								.toString()
				},
				{
						StringTable.getString(407908),
						new StringBuffer().append(from).append("")
								.toString()
				}
		};
		// Redirect after the post, so a browser refresh does not resubmit the deletion.
		return createRedirect(mapping, request, StringTable
				.getString(406383), params);
	}

	public ActionForward reopen(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		if (!AdminViewUtils.isLoggedIn(request.getSession()))
			return forwardTo(mapping, request, StringTable
					.getString(465475));
		ResponsesForm responsesForm = (ResponsesForm) form;
		User user = AdminViewUtils.getCurrentUser(request);
		String language = responsesForm.getUserLanguage();
		if (!AccessControl.hasFeatureAccess(user, 44))
			{
			AppLog.info(buildUserLabel(user)
					+ StringTable.getString(465484));
			return forwardTertiary(mapping, request, response, responsesForm);
			}
		long sid = responsesForm.getSurveyId();
		String displayName = responsesForm.getSurveyName();
		if (!SurveyManager.hasSurveyPermission(user, sid, 11))
			{
			AppLog.info(buildUserLabel(user)
					+ StringTable.getString(465529)
					+ displayName
					+ StringTable.getString(402707) + sid
					+ StringTable.getString(336143));
			return forwardTertiary(mapping, request, response, responsesForm);
			}
		// Null when nothing was selected; the list built from it is then empty and no mail is
		// sent.
		long selectedRespondents[] = parseLongParameters(request);
		ArrayList items = buildListItems(request, selectedRespondents);
		ActionMessages errors = validateListItems(user, items);
		// If validation produced messages, the list is rebuilt with the request so typed emails
		// and ticked boxes survive. The total comes from the form, as stored by the last
		// populatePaging, because the survey has not been loaded yet.
		if (hasAnyMessages(errors))
			{
			loadRespondents(request, responsesForm, user, sid, responsesForm
					.getFrom(), responsesForm.getRange());
			populatePaging(responsesForm, responsesForm.getFrom(),
					responsesForm.getRange(), responsesForm.getTotal(),
					language);
			populateSuperForm(mapping, responsesForm, request, response, -1);
			return forwardWithMessages(mapping, request, StringTable
					.getString(465585), null, errors);
			}
		Survey survey = SurveyManager.getSurvey(user, responsesForm
				.getSurveyId());
		int emailsSent = reopenRespondents(request, user, survey, items);
		long total = survey.getSessionStart();
		int from = responsesForm.getFrom();
		// Same one-page step back as in deleteResponses, but written into the form. The redirect
		// parameters below use the local from, which is not changed by this step.
		if (from > total)
			responsesForm.setFrom(from - responsesForm.getRange());
		String messageKey = StringTable.getString(465595);
		String messageValue = (new StringBuffer(String.valueOf(emailsSent)))
				.append("").toString();
		// With a selection and no email sent, a different message key is used and no count is
		// passed.
		if (selectedRespondents != null && emailsSent == 0)
			{
			messageKey = StringTable.getString(465624);
			messageValue = null;
			}
		if (AppLog.isInfoEnabled())
			AppLog
					.info(buildUserLabel(user)
							+ StringTable.getString(465658)
							+ emailsSent
							+ StringTable.getString(465672)
							+ displayName
							+ StringTable.getString(402707)
							+ sid
							+ StringTable.getString(336143));
		String params[][] = {
				{
						StringTable.getString(256486),
						StringTable.getString(406396)
				},
				{
						StringTable.getString(-23318),
						new StringBuffer().append(sid).append("")
								.toString()
				},
				{
						StringTable.getString(407908),
						new StringBuffer().append(from).append("")
								.toString()
				}
		};
		// The URL is built here, and the message key and value are handed separately to the
		// redirect helper.
		String forwardString = Util.createUrl(mapping, StringTable
				.getString(406383), params);
		return createRedirectWithThreeParams(mapping, request, forwardString,
				messageKey, messageValue);
	}

	/**
	 * Shared page chrome for this action. Navigation and breadcrumbs are loaded for every step,
	 * but page actions and the header only for step -1, which every call in this class uses. The
	 * survey's isDirty flag picks which of two action sets is offered.
	 */
	protected void populateSuperForm(ActionMapping mapping,
			AdminActionForm form, HttpServletRequest request,
			HttpServletResponse response, int step) throws Exception {
		ResponsesForm responsesForm = (ResponsesForm) form;
		long sid = responsesForm.getSurveyId();
		Survey survey = SurveyManager.getSurvey(AdminViewUtils
				.getCurrentUser(request), sid);
		loadObjectNavigation(mapping, form, request, sid);
		loadBreadcrumbs(mapping, form, request, sid, 2, 7);
		switch(step) {
		case -1:
			String pageParams[][] = {
				{
							StringTable.getString(-23318),
							new StringBuffer().append(sid).append("")
									.toString()
				}
			};
			loadPageActions(
					mapping,
					form,
					request,
					survey.isDirty() ? StringTable
							.getString(465375)
							: StringTable
									.getString(465390),
					pageParams);
			setPageHeader(form, StringTable.getString(465407),
					StringTable.getString(465444), responsesForm
							.getResourceName());
			break;
		default:
			break;
		}
	}

	/**
	 * Deletes every respondent whose checkbox-style parameter name starts with the delete prefix.
	 * The id is the text after a prefix length plus one separator character, parsed as a long; a
	 * non-numeric suffix throws NumberFormatException and stops the loop part way through.
	 */
	private void removeResponses(HttpServletRequest request, User user, Survey survey)
			throws SurveyException, PipingException, AccessDeniedException {
		int deleted = 0;
		Enumeration names = request.getParameterNames();
		// The loop ends only through the break when the parameter names run out.
		do {
			if (!names.hasMoreElements())
				break;
			String n = (String) names.nextElement();
			if (n.startsWith(StringTable.getString(402651))) {
				long rid = Long.parseLong(n.substring(StringTable
						.getString(465341).length() + 1));
				RespondentManager.deleteRespondent(user, survey, rid);
				deleted++;
			}
		} while (true);
		if (AppLog.isInfoEnabled())
			AppLog.info(buildUserLabel(user)
					+ StringTable.getString(409917)
					+ deleted
					+ StringTable.getString(465348)
					+ survey.getSessionOwner()
					+ StringTable.getString(402707)
					+ survey.getSessionId()
					+ StringTable.getString(336143));
	}

	/**
	 * Pairs each selected id with the email field posted for it, whose name is a fixed prefix
	 * followed by the id. A missing field yields a null name. Null or empty input gives an empty
	 * list, not null.
	 */
	private ArrayList buildListItems(HttpServletRequest request, long responseIds[]) {
		ArrayList items;
		String emailString;
		items = new ArrayList();
		if (responseIds == null || responseIds.length <= 0)
			return items;
		for  (int i = 0; i < responseIds.length; i++) {
			long id = responseIds[i];
			emailString = request.getParameter((new StringBuffer())
					.append(StringTable.getString(465054)).append(id)
					.toString());
			items.add(new ListItem(id, emailString));
		}
		return items;
	}

	/**
	 * Returns null, not an empty array, when the selection parameter is absent; callers test for
	 * null. Any value that is not a valid long throws NumberFormatException.
	 */
	private long[] parseLongParameters(HttpServletRequest request) {
		String responseParameters[] = request.getParameterValues(StringTable
				.getString(465322));
		if (responseParameters == null || responseParameters.length <= 0)
			return null;
		long parsedResponseParameters[] = new long[responseParameters.length];
		for (int i = 0; i < responseParameters.length; i++)
			parsedResponseParameters[i] = Long
					.parseLong(responseParameters[i]);

		return parsedResponseParameters;
	}

	/**
	 * Copies one interview into the detail fields of the form. The invitee is loaded only when
	 * getSaveTime is positive and the survey's getHeight is 0; otherwise the invitee fields keep
	 * whatever the form already held.
	 */
	private void fillResponseDetails(ResponsesForm form, User user, Survey survey,
			Interview interview) throws Exception {
		String language = form.getUserLanguage();
		long sid = survey.getSessionId();
		form.setRespondentId(interview.getInterviewId());
		form.setSurveyId(sid);
		long email = interview.getSaveTime();
		if (email > 0L && survey.getHeight() == 0) {
			Invitee invitee = Invitation.loadInvitee(sid, email);
			String iName = invitee.getName();
			String iAddress = invitee.getEmail();
			form.setInviteeName(iName);
			form.setInviteeEmail(iAddress);
		}
		String languageCode = interview.getLanguage();
		// A null language code shows StringTable entry 311136. Otherwise it shows the display name
		// in the admin's language, followed by the code between two table entries.
		if (languageCode == null) {
			form.setResponseLanguage(StringTable
					.getString(311136));
		} else {
			String displayName = Util.getLanguageDisplayName(languageCode, form
					.getUserLanguage());
			String languageInfo = displayName
					+ StringTable.getString(411098)
					+ languageCode
					+ StringTable.getString(186521);
			form.setResponseLanguage(languageInfo);
		}
		SimpleDateFormat dateFormat = Utilities.getDateFormat(user);
		form
				.setStartDate(dateFormat
						.format(new Date(interview.getUpdatedAt())));
		// getStartedAt feeds the completed date. Zero or negative values are still formatted
		// first, then replaced by the same entry 311136 used for a missing language.
		long completedDate = interview.getStartedAt();
		String completedDateString = dateFormat
				.format(new Date(completedDate));
		if (completedDate <= 0L)
			completedDateString = StringTable.getString(311136);
		form.setCompletedDate(completedDateString);
		form.setRespondentAttributes(Utilities
				.buildRespondentAttributes(interview));
		form.setResponseHtml(ReportRenderer.buildLabelValues(survey, interview,
				language));
	}

	/**
	 * Loads one page of RespondentBeans starting at from, at most range rows, formats their dates,
	 * and only when a request is given overlays posted emails and selections.
	 */
	private void loadRespondents(HttpServletRequest request, ResponsesForm form, User user,
			long surveyId, int from, int range) throws SurveyException,
			AccessDeniedException {
		ArrayList respondents = RespondentManager.listRespondents(user, surveyId,
				from, range);
		formatRespondentDates(user, respondents);
		if (request != null)
			applyRespondentParams(request, respondents);
		form.setRespondents(respondents);
	}

	private void populatePaging(ResponsesForm form, int from, int range, long total,
			String language) {
		MenuList pagesBefore = AdminViewUtils.buildPagination(from, range,
				total, language);
		form.setPagesBefore(pagesBefore);
		// A pagination list with no entries gives -1 here.
		form.setLastPageIndex(pagesBefore.size() - 1);
		form.setFrom(from);
		form.setRange(range);
		form.setTotal(total);
	}

	/**
	 * Linear scan; the array must be non-null, which applyRespondentParams ensures before calling.
	 */
	private boolean containsId(long parsedResponseParameters[], long id) {
		for (int i = 0; i < parsedResponseParameters.length; i++)
			if (parsedResponseParameters[i] == id)
				return true;

		return false;
	}

	/**
	 * For each item, loads the interview and keeps its start time and description. It then reloads
	 * it through RespondentManager, which yields the new description used in the link. The link
	 * carries the respondent id, the new description and a key encoded from the interview id and
	 * that description.
	 */
	private int reopenRespondents(HttpServletRequest request, User user, Survey survey,
			ArrayList items) throws SurveyException, PipingException,
			AddressException {
		int failures = 0;
		int successes = 0;
		for  (int i = 0; i < items.size(); i++) {
			long rid = ((ListItem)items.get(i)).getListItemId();
			String email = ((ListItem) items.get(i)).getListItemName();
			Interview iv = RespondentManager.loadInterview(survey, rid, false);
			long startTime = iv.getStartedAt();
			String oldDesc = iv.getDescription();
			RespondentManager.reloadInterview(survey, iv);
			String newDesc = iv.getDescription();
			String key = Utilities.encodeRespondentKey(iv.getInterviewId(), newDesc);
			String surveyUrl = survey.getMessage();
			StringBuffer url = new StringBuffer(Util.getSurveyUrl(request,
					survey.getSessionId(), surveyUrl));
			Util.addUrlParameter(url, StringTable
					.getString(149865), (new StringBuffer()).append(
					rid).append("").toString(), false);
			Util.addUrlParameter(url, StringTable
					.getString(465180), newDesc, false);
			Util.addUrlParameter(url, StringTable
					.getString(465187), key, false);
			int sent = sendReopenNotification(user, survey, iv, url.toString(),
					email);
			// Anything other than status 1 from the mail sender counts as a failure. The saved
			// start time and description are written back so the respondent is left as before; a
			// zero start time is not restored, and the survey flags are cleared only when one is.
			if (sent != 1)
			{
				// sending failed: restore the interview's previous state
				failures++;
				if (startTime != 0L)
				{
					iv.setStartedAt(startTime);
					survey.clearFlags();
				}
				iv.setDescription(oldDesc);
				RespondentManager.saveInterview(iv);
				AppLog
						.warn(StringTable.getString(465190)
								+ email
								+ StringTable.getString(185736));
			} else
			{
				successes++;
			}
		}

		// The failure text is added to the log line only when at least one send failed; the return
		// value counts successes only.
		String msg = "";
		if (failures > 0) {
			StringBuffer tmp = new StringBuffer(msg);
			if (failures > 0)
				msg = tmp.append(StringTable
						.getString(465242)).append(failures)
						.append(StringTable.getString(465251)).toString();
		}
		AppLog
				.info(buildUserLabel(user)
						+ StringTable.getString(465270)
						+ successes
						+ StringTable.getString(465292)
						+ msg
						+ StringTable.getString(465304)
						+ survey.getSessionOwner()
						+ StringTable.getString(402707)
						+ survey.getSessionId()
						+ StringTable.getString(336143));
		return successes;
	}

	/**
	 * Sends one message to one address and returns that recipient's status after sending, which
	 * reopenRespondents compares with 1. When the interview has no language, or one Utilities does
	 * not support, the SystemGlobals default is used. The subject is built from the survey owner
	 * and the body from the reopen URL.
	 */
	private int sendReopenNotification(User user, Survey survey, Interview interview,
			String url, String email) throws AddressException {
		String owner = survey.getSessionOwner();
		String language = interview.getLanguage();
		if (language == null || !Utilities.isSupportedLanguage(language))
			language = SystemGlobals.getFileTypePolicy();
		String subject = Utilities.formatTemplate(StringTable
				.getString(465115), owner, language);
		String body = Utilities.formatTemplate(StringTable
				.getString(465149), url, language);
		String fromUserName = user.getUserName();
		String fromUserEmail = user.getUserInfo().getEmail();
		// The sender uses the system character encoding. The from name and address are the current
		// admin's, which validateListItems checks are not both empty.
		MailSender sender = new MailSender(SystemGlobals.getCharacterEncoding());
		RecipientAddress rcpt[] = new RecipientAddress[1];
		rcpt[0] = new RecipientAddress(email);
		sender.send(fromUserName, fromUserEmail, rcpt, subject, body, StringTable
				.getString(243937));
		RecipientAddress tmp = rcpt[0];
		return tmp.getStatus();
	}

	/**
	 * Formats entry and completed dates of each bean with the admin's date format. A completed
	 * date of zero or less shows entry 311136 instead, so unfinished responses do not show the
	 * epoch.
	 */
	private void formatRespondentDates(User user, ArrayList respondents) {
		SimpleDateFormat dateFormat = Utilities.getDateFormat(user);
		for  (int i = 0; i < respondents.size(); i++)
		{
			RespondentBean rb = (RespondentBean) respondents.get(i);
			rb.setEntryDateString(dateFormat.format(new Date(rb
					.getEntryDate())));
			long completedDate = rb.getCompletedDate();
			String completedDateString = dateFormat.format(new Date(
					completedDate));
			if (completedDate <= 0L)
				completedDateString = StringTable
						.getString(311136);
			rb.setCompletedDateString(completedDateString);
		}

	}

	/**
	 * Restores what the admin entered before a failed reopen. A non-empty posted email replaces
	 * the bean's email, and beans whose id is in the selection are marked selected. Nothing is
	 * changed when no selection was posted.
	 */
	private void applyRespondentParams(HttpServletRequest request, ArrayList respondents) {
		long responseIds[] = parseLongParameters(request);
		if (responseIds == null || responseIds.length < 0)
			return;
		for  (int i = 0; i < respondents.size(); i++)
		{
			RespondentBean bean = (RespondentBean) respondents.get(i);
			String requestEmail = request.getParameter((new StringBuffer())
					.append(StringTable.getString(465054)).append(
					bean.getRespondentId()).toString());
			if (!Utilities.isNullOrEmpty(requestEmail))
				bean.setEmail(requestEmail);
			if (containsId(responseIds, bean.getRespondentId()))
				bean.setIsSelected(true);
		}

	}

	/**
	 * Builds messages shown on the list page. Each per-item message carries the email and id as
	 * arguments and is tied to that row's email field name. Its own check adds an info message
	 * when the admin has neither a user name nor an email, since reopen mail needs a sender.
	 */
	private ActionMessages validateListItems(User user, ArrayList items) {
		ActionMessages messages = new ActionMessages();
		for (int i = 0; i < items.size(); i++) {
			ListItem item = (ListItem) items.get(i);
			String name = item.getListItemName();
			long id = item.getListItemId();
			if (!Utilities.isBlank(name))
			{
				String params[] = new String[2];
				params[0] = name;
				params[1] = (new StringBuffer(String.valueOf(id))).append(
						"").toString();
				addPropertyArrayMessage(messages, StringTable
						.getString(465024), params, (new StringBuffer())
						.append(StringTable.getString(465054)).append(
						id).toString());
			}
		}
		String userName = user.getUserName();
		String userEmail = user.getUserInfo().getEmail();
		if (Utilities.isNullOrEmpty(userName) && Utilities.isNullOrEmpty(userEmail))
			addInfoMessage(messages, StringTable
					.getString(465077));
		return messages;
	}

	/**
	 * Redirects with a single fixed parameter pair; used by viewSingleResponse for every refusal,
	 * including not being logged in.
	 */
	private ActionForward forwardNotAllowed(ActionMapping mapping,
			HttpServletRequest request) {
		String params[][] = {
			{
					StringTable.getString(386316),
					StringTable.getString(71044)
			}
		};
		return createRedirect(mapping, request, StringTable
				.getString(407743), params);
	}

}
