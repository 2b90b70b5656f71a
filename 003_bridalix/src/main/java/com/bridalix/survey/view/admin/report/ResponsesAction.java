/*
 * Serves the admin pages that list a survey's responses, show one response in detail, delete
 * selected responses and reopen responses by mailing the respondent a fresh survey link. Each
 * public handler first checks the session, then a plugin feature code and survey access, and only
 * then loads the survey through SurveyManager2. The list page and a failed reopen both rebuild
 * their view the same way: populateResponsesForm, then setPagination, then populateSuperForm.
 * Selections and e-mail addresses travel in request parameters named after respondent ids, such as
 * reopenRespondentId, reopenRespondentEmail_<id> and delete_<id>. The listing's filter arrives as
 * JSON, from the form and from a per-survey cookie.
 */
package com.bridalix.survey.view.admin.report;

import com.bridalix.survey.bean.ResourceBean;
import com.bridalix.survey.bean.RespondentBean;
import com.bridalix.survey.business.ListItem;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.ResourceNameManager;
import com.bridalix.survey.business.Respondent;
import com.bridalix.survey.business.RespondentManager;
import com.bridalix.survey.business.RespondentFilter;
import com.bridalix.survey.business.SurveyManager2;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.AccessControl;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.business.invitation.Invitation;
import com.bridalix.survey.business.invitation.Invitee;
import com.bridalix.survey.persistence.PersistenceException;
import com.bridalix.survey.util.EmailManager;
import com.bridalix.survey.util.EmailRecipient;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.admin.AdminActionForm;
import com.bridalix.survey.view.admin.exception.ViewException;
import com.bridalix.survey.view.admin.AdminViewDispatchAction;
import com.bridalix.survey.view.admin.ActionUtil;
import com.bridalix.survey.view.admin.CalendarDateConverter;
import com.bridalix.survey.view.util.MenuList;
import com.bridalix.survey.view.util.Util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessages;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import javax.mail.internet.AddressException;

/**
 * Dispatch action: the "action" request parameter picks the public handler, as in the redirects
 * below that send action=viewManageResponses.
 */
public class ResponsesAction extends AdminViewDispatchAction {

	/**
	 * Shared by all instances; most info lines are guarded by isInfoEnabled so their string
	 * concatenation is skipped when info logging is off.
	 */
	protected static Logger log = Logger.getLogger(ResponsesAction.class.getName());

	/**
	 * Forward names passed to prepareForward; they must match forwards declared in the action
	 * mapping.
	 */
	private static final String RESPONSES_PAGE = "responses";
	private static final String SINGLE_RESPONSE_PAGE = "singleResponse";

	/**
	 * The same six strings serve two roles: as the attribute of each filter type offered to the
	 * page, and as the top-level keys read back from the filter JSON.
	 */
	private static final String TO_ID_FILTER_KEY = "toId";
	private static final String FROM_ID_FILTER_KEY = "fromId";
	private static final String EMAIL_FILTER_KEY = "email";
	private static final String COMPLETED_FILTER_KEY = "completed";
	private static final String NOT_COMPLETED_FILTER_KEY = "notCompleted";
	private static final String START_DATE_RANGE_FILTER_KEY = "startDateRange";
	/**
	 * Each filter entry in the JSON is an object holding its value under val1; only the start-date
	 * range also reads val2, as its end date.
	 */
	private static final Object VALUE_KEY = "val1";
	private static final Object SECOND_VALUE_KEY = "val2";

	
	public ActionForward viewManageResponses(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		// An expired session keeps the requested path and query as urlAfterLogin, so the login
		// page can return the user here.
		if (!ActionUtil.isSessionValid(request.getSession())) {
			request.setAttribute("urlAfterLogin", request.getServletPath() + "?" + request.getQueryString());
			return prepareForward(mapping, request, "login_do");
		}

		ResponsesForm reportForm = (ResponsesForm) form;
		User2 user = ActionUtil.getUser(request);
		String userLanguage = reportForm.getUserLanguage();
		
		// A missing surveyId gives 0, which is then passed to the name lookup and the access check
		// like any other id.
		long surveyId = Util.getRequestLongValue(request, "surveyId", 0);
		String surveyName = ResourceNameManager.getResourceName(3, surveyId);

		// Two gates in order: the plugin feature code first, then survey-level access; either
		// failure renders the no-access page instead of the list.
		if (!AccessControl.hasPluginFeatureAccess(user, 45)) {
			log.info(getLogStartText(user) + "does not have feature access to view respondents for surveys");
			return prepareNoAccessPage(mapping, request, response, reportForm);
		}
		if (!SurveyManager2.hasSurveyAccess(user, surveyId, 11)) {
			log.info(getLogStartText(user) + "does not have access to view respondents for survey '" + surveyName + "' (id " + surveyId + ")");
			return prepareNoAccessPage(mapping, request, response, reportForm);
		}

		SurveyProxy survey = SurveyManager2.getSurvey(user, surveyId);
		// The three counters come from the survey proxy, so they cover every response regardless
		// of the filter applied below.
		reportForm.setCompletedResponsesCount(survey.getCompletedRespondentCount());
		reportForm.setStoredResponsesCount(survey.getStoredRespondentCount());
		reportForm.setOngoingResponsesCount(survey.getInProgressRespondentCount());
				
		//filters
		ArrayList filterTypes = new ArrayList();
		ResourceBean filterType;
		
		// The e-mail filter is offered only when invitation anonymity is 0; the other five filter
		// types are always listed.
		if (survey.getInvitationsAnonymity() == 0) {
			filterType = new ResourceBean();				
			filterType.setResourceName(Utilities.getMessage("global.email", userLanguage));
			filterType.setAttribute(EMAIL_FILTER_KEY);
			filterTypes.add(filterType);
		}
		
		filterType = new ResourceBean();
		filterType.setResourceName(Utilities.getMessage("respondentList.fromId", userLanguage));
		filterType.setAttribute(FROM_ID_FILTER_KEY);
		filterTypes.add(filterType);

		filterType = new ResourceBean();				
		filterType.setResourceName(Utilities.getMessage("respondentList.toId", userLanguage));
		filterType.setAttribute(TO_ID_FILTER_KEY);
		filterTypes.add(filterType);
		
		filterType = new ResourceBean();				
		filterType.setResourceName(Utilities.getMessage("respondentList.completed", userLanguage));
		filterType.setAttribute(COMPLETED_FILTER_KEY);
		filterTypes.add(filterType);

		filterType = new ResourceBean();				
		filterType.setResourceName(Utilities.getMessage("respondentList.notCompleted", userLanguage));
		filterType.setAttribute(NOT_COMPLETED_FILTER_KEY);
		filterTypes.add(filterType);

		filterType = new ResourceBean();				
		filterType.setResourceName(Utilities.getMessage("respondentList.startDate", userLanguage));
		filterType.setAttribute(START_DATE_RANGE_FILTER_KEY);
		filterTypes.add(filterType);
				
		reportForm.setFilterTypes(filterTypes);

		// A "from" request parameter takes precedence over the offset held in the form; range
		// always comes from the form.
		int from = Util.getRequestIntValue(request, "from", reportForm.getFrom());
		int range = reportForm.getRange();
		
		// The returned total is the filtered count when criteria apply, so pagination matches the
		// filtered list rather than the survey total.
		long requestTotal = populateResponsesForm(request, reportForm, user, survey, from, range);
		
		setPagination(reportForm, from, range, requestTotal, userLanguage);

		reportForm.setSurveyId(surveyId);
		reportForm.setSurveyName(surveyName);
		reportForm.setResourceName(surveyName);
		reportForm.setDeleteMessage(Utilities.getMessage("confirm.deleteSelectedRespondents", userLanguage));

		if (log.isInfoEnabled())
			log.info(getLogStartText(user) + "is viewing responses to the survey '" + surveyName + "' (id " + surveyId + ")");

		// Section -1 is the only section for which populateSuperForm builds the action menu and
		// page header.
		populateSuperForm(mapping, reportForm, request, response, -1);
		return prepareForward(mapping, request, RESPONSES_PAGE);
	}

	/**
	 * 	Prepares the single response page along with the single response questions from the survey.
	 */
	public ActionForward viewSingleResponse(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response){
		// Every failure, checked or not, is caught and rethrown through sneakyThrow, so
		// ViewException and PersistenceException leave this method without being declared.
		try {
			ResponsesForm responseForm = (ResponsesForm) form;
			// Simple layout is set before the session check and set again at the end, so the form
			// holds it even on the early no-access redirect.
			responseForm.setIsSimpleLayout(true);;
			
			HttpSession session = request.getSession();
			// Unlike the list page, failures here redirect to the simple-layout no-access page
			// instead of rendering the full one.
			if (session == null || !ActionUtil.isSessionValid(session))
				return prepareNoAccessRedirect(mapping, request);

			User2 user = ActionUtil.getUser(request);
			String userLanguage = responseForm.getUserLanguage();
			long surveyId = Util.getRequestLongValue(request, "surveyId", 0);
			String surveyName = ResourceNameManager.getResourceName(3, surveyId);

			if (!AccessControl.hasPluginFeatureAccess(user, 43)) {
				log.info(getLogStartText(user) + "does not have feature access to view responses for surveys");
				return prepareNoAccessRedirect(mapping, request);
			}
			if (!SurveyManager2.hasSurveyAccess(user, surveyId, 11)) {
				log.info(getLogStartText(user) + "does not have access to view respondents for survey '" + surveyName + "' (id " + surveyId + ")");
				return prepareNoAccessRedirect(mapping, request);
			}
			SurveyProxy survey = SurveyManager2.getSurvey(user, surveyId);
			long respondentId = Util.getRequestLongValue(request, "respondentId", 0);
			// A respondentId of 0 from a missing parameter reaches this lookup; a null result
			// becomes a ViewException that carries a message key.
			Respondent respondent = RespondentManager.getOrLoadRespondent(survey, respondentId,true);
			// Don't display full responses page if respondent doesn't exist
			if(respondent == null) {
				throw new ViewException("status.respondentNotFount.message", "ResponseAction.viewSingleResponse(): unable to display responses, respondent " + respondentId + " doesn't exist. Survey " + surveyId);
			}
			
			populateSingleResponseForm(request, responseForm, user, survey, respondent);
			
			if (log.isInfoEnabled())
				log.info(getLogStartText(user) + "is viewing single response (id "+ respondentId +"), survey '" + surveyName + "' (id " + surveyId + ")");

			responseForm.setSurveyId(surveyId);
			responseForm.setSurveyName(surveyName);
			// The page title is the localized respondent label followed by the id, for example
			// "Respondent 57".
			responseForm.setResourceName(Utilities.getMessage("global.respondent", userLanguage)+" "+ respondentId +"");
			responseForm.setIsSimpleLayout(true);
			
			return prepareForward(mapping, request, SINGLE_RESPONSE_PAGE);
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}


	public ActionForward deleteResponses(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		if (!ActionUtil.isSessionValid(request.getSession()))
			return prepareForward(mapping, request, "login_do");

		ResponsesForm reportForm = (ResponsesForm) form;
		User2 user = ActionUtil.getUser(request);
		if (!AccessControl.hasPluginFeatureAccess(user, 42)) {
			log.info(getLogStartText(user) + "does not have delete responses feature access");
			return prepareNoAccessPage(mapping, request, response, reportForm);
		}

		// The survey id comes from the posted form, not from a request parameter as in
		// viewManageResponses.
		long surveyId = reportForm.getSurveyId();
		SurveyProxy survey = SurveyManager2.getSurvey(user, surveyId);
		String surveyName = ResourceNameManager.getResourceName(3, surveyId);

		// Deletion checks survey access with code 7, where viewing and reopening use 11.
		if (!SurveyManager2.hasSurveyAccess(user, surveyId, 7)) {
			log.info(getLogStartText(user) + "does not have access to delete respondents for survey '" + surveyName + "' (id " + surveyId + ")");
			return prepareNoAccessPage(mapping, request, response, reportForm);
		}

		deleteSelectedResponses(request, user, survey);

		// The total is read after the deletes, so it already reflects the smaller survey.
		long total = survey.getStoredRespondentCount();
		int from = reportForm.getFrom();
		// Steps back one page when the offset now lies past the end; for example from 41, range 20
		// and a total of 40 gives from 21.
		if (from > total)
			from = from - reportForm.getRange();

		// A redirect rather than a forward, so reloading the resulting page does not resubmit the
		// delete.
		return prepareRedirect(mapping, request, "responses_do", new String[][] { { "action", "viewManageResponses" }, { "surveyId", surveyId + "" }, { "from", from + "" } });
	}

	public ActionForward reopen(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws AddressException {
		if (!ActionUtil.isSessionValid(request.getSession()))
			return prepareForward(mapping, request, "login_do");

		ResponsesForm responsesForm = (ResponsesForm) form;
		User2 user = ActionUtil.getUser(request);
		String userLanguage = responsesForm.getUserLanguage();
		if (!AccessControl.hasPluginFeatureAccess(user, 44)) {
			log.info(getLogStartText(user) + "does not have feature access to resend links");
			return prepareNoAccessPage(mapping, request, response, responsesForm);
		}

		long surveyId = responsesForm.getSurveyId();
		String surveyName = responsesForm.getSurveyName();

		if (!SurveyManager2.hasSurveyAccess(user, surveyId, 11)) {
			log.info(getLogStartText(user) + "does not have access to reopen respondents for survey '" + surveyName + "' (id " + surveyId + ")");
			return prepareNoAccessPage(mapping, request, response, responsesForm);
		}

		// Ids are parsed once here; the same request parameters are parsed again by
		// applyReopenSelections when the list is rebuilt.
		long[] respondentIdArray = parseReopenRespondentIds(request);
		ArrayList reopenList = buildReopenListItems(request, respondentIdArray);

		SurveyProxy survey = SurveyManager2.getSurvey(user, responsesForm.getSurveyId());

		// No e-mail is sent if any address is invalid or the user's own sender address is empty;
		// the list is rebuilt with the user's selections and typed addresses and shown again with
		// the errors.
		ActionMessages messages = validateReopenEmails(user, reopenList);
		if (fieldErrorsExist(messages)) {
			long requestTotal = populateResponsesForm(request, responsesForm, user, survey, responsesForm.getFrom(), responsesForm.getRange());
			setPagination(responsesForm, responsesForm.getFrom(), responsesForm.getRange(), requestTotal, userLanguage);
			populateSuperForm(mapping, responsesForm, request, response, -1);
			return prepareForward(mapping, request, RESPONSES_PAGE, null, messages);
		}

		// Counts only respondents whose e-mail went out; those whose send failed have already been
		// restored to their earlier state.
		int reopenCount = sendReopenEmails(request, user, survey, reopenList);

		long total = survey.getStoredRespondentCount();
		int from = responsesForm.getFrom();
		if (from > total) {
			responsesForm.setFrom(from - responsesForm.getRange());
		}

		String messageKey = "survey.reopenAndSend.confirm";
		String messageArg1 = reopenCount + "";
		// When ids were posted but nothing was sent, the result switches to the "no emails sent"
		// message, which takes no count argument.
		if (respondentIdArray != null && reopenCount == 0) {
			messageKey = "survey.reopenAndSend.noEmailsSend";
			messageArg1 = null;
		}
		if (log.isInfoEnabled())
			log.info(getLogStartText(user) + "has reopened " + reopenCount + " respondents for survey '" + surveyName + "' (id " + surveyId + ")");
		// The confirmation message is passed with the redirect as a key and argument; the target
		// URL uses the local "from" value.
		return prepareConfirmSavedRedirect(mapping, request, Util.createUrl(mapping, "responses_do", new String[][] { { "action", "viewManageResponses" }, { "surveyId", surveyId + "" }, { "from", from + "" } }), messageKey,
				messageArg1);
	}

	@Override
	protected void populateSuperForm(ActionMapping mapping, AdminActionForm form, HttpServletRequest request, HttpServletResponse response, int sectionId) {
		ResponsesForm reportForm = (ResponsesForm) form;
		long surveyId = reportForm.getSurveyId();
		SurveyProxy survey = SurveyManager2.getSurvey(ActionUtil.getUser(request), surveyId);

		setContextGuideSurvey(mapping, form, request, surveyId);
		setCrumbs(mapping, form, request, surveyId, 2, 7);
		// Only section -1 has a case; for any other id this method sets just the context guide and
		// the crumbs.
		switch (sectionId) {
		case -1:
			String[][] parameters = new String[][] { { "surveyId", surveyId + "" } };
			// Polls and surveys share this page but get different report action menus.
			setActionMenu(mapping, form, request, survey.isPoll() ? "pollReportList" : "surveyReportList", parameters);
			setPageAttributes(form, "images/big/single_response_48_48.png", "respondentList.manageResponses", reportForm.getResourceName());
			break;
		}
	}

	private void deleteSelectedResponses(HttpServletRequest request, User2 user, SurveyProxy survey) {
		int counter = 0;
		Enumeration paramNames = request.getParameterNames();

		while (paramNames.hasMoreElements()) {
			String name = (String) paramNames.nextElement();
			// Parameter names look like delete_123; the substring after "delete_" is parsed as the
			// respondent id, so a non-numeric suffix throws NumberFormatException.
			if (name.startsWith("delete_")) {
				long respondentId = Long.parseLong(name.substring("delete".length() + 1));
				RespondentManager.deleteRespondent(user, survey, respondentId);
				// Counts each delete call made, which is the number the log line reports.
				counter++;
			}
		}
		if (log.isInfoEnabled())
			log.info(getLogStartText(user) + "has deleted " + counter + " reponses for the survey '" + survey.getSurveyName() + "' (id " + survey.getSurveyId() + ")");
	}

	/**
	 * Pairs each selected id with the address posted as reopenRespondentEmail_<id>; an absent
	 * parameter leaves a null address in the item.
	 */
	private ArrayList buildReopenListItems(HttpServletRequest request, long[] respondentIdArray) {
		ArrayList reopenList = new ArrayList();
		if (respondentIdArray != null && respondentIdArray.length > 0) {
			for (int i = 0; i < respondentIdArray.length; i++) {
				long respondentId = respondentIdArray[i];
				String email = request.getParameter("reopenRespondentEmail_" + respondentId);
				reopenList.add(new ListItem(respondentId, email));
			}
		}
		return reopenList;
	}

	/**
	 * Returns null rather than an empty array when nothing is selected, and callers test for null;
	 * a non-numeric id throws NumberFormatException.
	 */
	private long[] parseReopenRespondentIds(HttpServletRequest request) {
		String respondentIdList[] = request.getParameterValues("reopenRespondentId");
		long[] respondentIdArray = null;
		if (respondentIdList != null && respondentIdList.length > 0) {
			respondentIdArray = new long[respondentIdList.length];
			for (int i = 0; i < respondentIdList.length; i++)
				respondentIdArray[i] = Long.parseLong(respondentIdList[i]);
		}
		return respondentIdArray;
	}

	private void populateSingleResponseForm(HttpServletRequest request, ResponsesForm responseForm, User2 user, SurveyProxy survey, Respondent respondent)
			throws PersistenceException {
		String userLanguage = responseForm.getUserLanguage();
		long surveyId = survey.getSurveyId();

		responseForm.setRespondentId(respondent.getRespondentId());
		responseForm.setSurveyId(surveyId);

		// An id below 1 means the respondent has no stored invitee link; for non-anonymous surveys
		// the "Invitee Id" attribute is tried instead, and an unparsable value is ignored.
		long inviteeId = respondent.getInviteeId();
		if (inviteeId < 1 && survey.getInvitationsAnonymity() == 0) {
			String inviteeIdAttr = respondent.getAttribute("Invitee Id");
			if (!Utilities.isNullOrEmpty(inviteeIdAttr)) {
				try {
					inviteeId = Long.parseLong(inviteeIdAttr);
				} catch (Exception e) {
				}
			}
		}

		// Invitee name and e-mail are shown only when anonymity is 0 and the invitee exists;
		// otherwise they stay as they were in the form.
		if (inviteeId > 0 && survey.getInvitationsAnonymity() == 0) {
			Invitee invitee = Invitation.getInvitee(surveyId, inviteeId);
			if (invitee != null) {
				responseForm.setInviteeName(invitee.getInviteeName());
				responseForm.setInviteeEmail(invitee.getInviteeEmail());
			}
		}

		// Display the response language, or "-" if it is unknown
		String responseLangCode = respondent.getLanguageCode();
		// The language appears as its display name followed by the code, for example a display
		// name then " [de]".
		if (responseLangCode == null)
			responseForm.setResponseLanguage("-");

		else {
			String langName = Util.getLanguageDisplayName(responseLangCode, responseForm.getUserLanguage());
			responseForm.setResponseLanguage(langName + " [" + responseLangCode + "]");
		}

		// Display the dates in the user's date format
		SimpleDateFormat sdf = Utilities.getDateFormat(user);
		responseForm.setStartDate(sdf.format(new Date(respondent.getEntryDate())));
		// The date is formatted before the check, so a completed date of 0 or less still gets
		// formatted and is then replaced by "-".
		String completedDate = sdf.format(new Date(respondent.getCompletedDate()));
		if (respondent.getCompletedDate() <= 0) {
			completedDate = "-";
		}
		responseForm.setCompletedDate(completedDate);

		// Attributes are shown non-anonymously only when anonymity is 0 and an invitee e-mail was
		// found above; any other case passes true.
		boolean singleResAnonym = (survey.getInvitationsAnonymity() == 0 && !Utilities.isNullOrEmpty(responseForm.getInviteeEmail())) ? false : true;
		responseForm.setRespondentAttributes(Utilities.getRespondentAttributes(respondent, singleResAnonym));

		// Question-by-question answer markup is built by SingleResponseHTMLGenerator and stored on
		// the form as a list.
		ArrayList responseHTMLOptions = SingleResponseHTMLGenerator.buildResponseOptions(request, survey, respondent, userLanguage);
		responseForm.setResponseHtml(responseHTMLOptions);
	}

	/**
	 * Builds a RespondentFilter for the requested page, loads that page of respondents into the
	 * form and returns the total used for pagination.
	 */
	private long populateResponsesForm(HttpServletRequest request, ResponsesForm reportForm, User2 user, SurveyProxy survey, int from, int range) {
		String doFilter = reportForm.getFilter();
		long surveyId = survey.getSurveyId();
		// The cookie name carries the survey id, so each survey keeps its own saved filter; the
		// value arrives URL-encoded.
		String jsonInStringSession = Util.getCookieValue(request, "respondentFilter" + surveyId);

		RespondentFilter respondentFilter = new RespondentFilter(surveyId);
		respondentFilter.setFromRow(from);
		respondentFilter.setRange(range);

		SimpleDateFormat sdf = Utilities.getDateFormat(user);

		// The localized pattern is shown to the user, while setCalendarFormat converts the
		// non-localized pattern for the calendar widget.
		reportForm.setDatePattern(sdf.toLocalizedPattern());

		Date d = new Date();
		setCalendarFormat(reportForm, sdf, d);

		try {
			// Decoded as UTF-8; the exception cannot occur for that charset, so the empty catch
			// leaves the raw value in place.
			if (!Utilities.isNullOrEmpty(jsonInStringSession))
				jsonInStringSession = URLDecoder.decode(jsonInStringSession, "UTF-8");
		} catch (UnsupportedEncodingException e) {
		}

		if (!Utilities.isNullOrEmpty(doFilter) || !Utilities.isNullOrEmpty(jsonInStringSession)) {
			JSONParser parser = new JSONParser();

			try {
				// The form's filter JSON is parsed first and the cookie's JSON is merged on top,
				// so on a shared key the cookie entry wins: with email in both, the cookie's val1
				// is used.
				JSONObject jsonFilterParams = (JSONObject) parser.parse(Utilities.isNullOrEmpty(doFilter) ? "{}" : doFilter);
				if (!Utilities.isNullOrEmpty(jsonInStringSession))
					jsonFilterParams.putAll((JSONObject) parser.parse(Utilities.isNullOrEmpty(jsonInStringSession) ? "{}" : jsonInStringSession));

				JSONObject jsonFilter = (JSONObject) jsonFilterParams.get(EMAIL_FILTER_KEY);
				String email = jsonFilter == null ? null : (String) jsonFilter.get(VALUE_KEY);
				respondentFilter.setEmail(email);

				jsonFilter = (JSONObject) jsonFilterParams.get(FROM_ID_FILTER_KEY);
				String respondentId = jsonFilter == null ? null : (String) jsonFilter.get(VALUE_KEY);
				try {
					// A blank from-id becomes "0" and a non-numeric one is caught, so either way
					// the filter receives 0 as its minimum entry-date bound.
					long respId = Long.parseLong(Utilities.isNullOrEmpty(respondentId) ? "0" : respondentId);
					respondentFilter.setMinEntryDate(respId);
				} catch (NumberFormatException e) {
					respondentFilter.setMinEntryDate(0);
				}

				jsonFilter = (JSONObject) jsonFilterParams.get(TO_ID_FILTER_KEY);
				respondentId = jsonFilter == null ? null : (String) jsonFilter.get(VALUE_KEY);
				try {
					// The to-id value follows the same rule as the from-id value, feeding the
					// maximum entry-date bound.
					long respId = Long.parseLong(Utilities.isNullOrEmpty(respondentId) ? "0" : respondentId);
					respondentFilter.setMaxEntryDate(respId);
				} catch (NumberFormatException e) {
					respondentFilter.setMaxEntryDate(0);
				}

				jsonFilter = (JSONObject) jsonFilterParams.get(START_DATE_RANGE_FILTER_KEY);
				String startDateValue = jsonFilter == null ? null : (String) jsonFilter.get(VALUE_KEY);
				String endDateValue = jsonFilter == null ? null : (String) jsonFilter.get(SECOND_VALUE_KEY);

				Date startDate = null;
				Date endDate = null;

				ActionMessages messages = new ActionMessages();
				try {
					// Both dates are parsed before either bound is set, so if either fails to
					// parse, neither completed-date bound is applied.
					startDate = Utilities.isNullOrEmpty(startDateValue) ? null : sdf.parse(startDateValue);
					endDate = Utilities.isNullOrEmpty(endDateValue) ? null : sdf.parse(endDateValue);
					respondentFilter.setMinCompletedDate(startDate == null ? 0 : startDate.getTime());
					respondentFilter.setMaxCompletedDate(endDate == null ? 0 : endDate.getTime());
				} catch (ParseException pe) {
					log.error(getLogStartText(user) + "ResponsesAction.populateFormWithResponses(): could not parse begin or end date: " + startDateValue + "/" + endDateValue);
					// A bad date only adds a warning; the list is still loaded with the other
					// criteria.
					addUserWarningMessage(messages, "global.error.invalidDateFormat");
					saveMessages(request, messages);
				}

				String userLang = reportForm.getUserLanguage();
				jsonFilter = (JSONObject) jsonFilterParams.get(COMPLETED_FILTER_KEY);
				String respCompleted = jsonFilter == null ? null : (String) jsonFilter.get(VALUE_KEY);
				// The completed filter is matched against the localized "yes" text, so "Yes" in
				// English selects completed responses only.
				respondentFilter.setCompletedOnly(Utilities.isNullOrEmpty(respCompleted) ? false : respCompleted.equals(Utilities.getMessage("global.yes", userLang)));

				// The same completed filter set to the localized "no" also means incomplete only,
				// as does the notCompleted filter set to "yes".
				boolean incompleteOnly = Utilities.isNullOrEmpty(respCompleted) ? false : respCompleted.equals(Utilities.getMessage("global.no", userLang));
				jsonFilter = (JSONObject) jsonFilterParams.get(NOT_COMPLETED_FILTER_KEY);
				respCompleted = jsonFilter == null ? null : (String) jsonFilter.get(VALUE_KEY);
				respondentFilter.setIncompleteOnly(incompleteOnly || (Utilities.isNullOrEmpty(respCompleted) ? false : respCompleted.equals(Utilities.getMessage("global.yes", userLang))));

			} catch (org.json.simple.parser.ParseException e) {
				// Malformed JSON drops the whole filter, and the respondents are then loaded with
				// only the row offset and range.
				log.error("InviteeAction.populateInviteesInForm(): could not parse filter, will continue without it. " + doFilter);

			}
		}

		ArrayList responses = RespondentManager.getResponses(user, respondentFilter);
		// The beans are updated in place, with dates rendered in the user's format before the page
		// reads them.
		formatRespondentDates(user, responses);
		if (request != null)
			applyReopenSelections(request, responses);

		reportForm.setRespondents(responses);
		// The filtered count needs its own query; without criteria the survey's stored respondent
		// count is used directly.
		return respondentFilter.hasCriteria() ? RespondentManager.countResponses(respondentFilter) : survey.getStoredRespondentCount();
	}

	private void setCalendarFormat(ResponsesForm reportForm, SimpleDateFormat sdf, Date d) {
		// toPattern gives the non-localized pattern letters, which CalendarDateConverter turns
		// into the calendar widget's format.
		String datePattern = sdf.toPattern();
		reportForm.setCalendarDateFormat(CalendarDateConverter.toCalendarFormat(datePattern));
	}

	private void setPagination(ResponsesForm reportForm, int from, int range, long resourceTotal, String userLanguage) {
		// The pagination menu is built from the offset, the page size and the total; lastPageIndex
		// is its size minus one.
		MenuList pagesBefore = ActionUtil.buildPaginationMenu(from, range, resourceTotal, userLanguage);
		reportForm.setPagesBefore(pagesBefore);
		reportForm.setLastPageIndex(pagesBefore.size() - 1);
		reportForm.setFrom(from);
		reportForm.setRange(range);
		reportForm.setTotal(resourceTotal);
	}

	/**
	 * Linear scan over the selected ids, called once per listed respondent.
	 */
	private boolean containsId(long[] respondentIdArray, long respondentId) {
		for (int i = 0; i < respondentIdArray.length; i++) {
			if (respondentIdArray[i] == respondentId) {
				return true;
			}
		}
		return false;
	}

	private int sendReopenEmails(HttpServletRequest request, User2 user, SurveyProxy survey, ArrayList reopenList) throws AddressException {
		int respCounter = 0; // Responses counter
		int sendResStatus = 1;
		int notSentCounter = 0;
		// Each respondent is reopened before its mail is sent, so the link can carry the new
		// ticket.
		for (int i = 0; i < reopenList.size(); i++) {
			long respId = ((ListItem) reopenList.get(i)).getListItemId();
			String respEmail = ((ListItem) reopenList.get(i)).getListItemName();

			Respondent respondent = RespondentManager.getOrLoadRespondent(survey, respId, false);
			// The old completed date and ticket are kept so a failed send can be undone below.
			long oldCompletedDate = respondent.getCompletedDate();
			String oldTicket = respondent.getTicket();
			RespondentManager.reopenRespondent(user, survey, respondent);
			String newTicket = respondent.getTicket();
			// The link gets r (respondent id), ticket (new ticket), ro (id and ticket encoded
			// together) and, for non-anonymous invitees, i.
			String ro = Utilities.encodeRespondentTicket(respondent.getRespondentId(), newTicket);

			String customId = survey.getCustomId();
			StringBuffer strBuf = new StringBuffer(Util.getSurveyUrl(request, survey.getSurveyId(), customId));
			Util.addUrlParameter(strBuf, "r", respId + "", false);
			Util.addUrlParameter(strBuf, "ticket", newTicket, false);
			Util.addUrlParameter(strBuf, "ro", ro, false);
			if (respondent.getInviteeId() > 0 && survey.getInvitationsAnonymity() == 0)
                Util.addUrlParameter(strBuf, "i", respondent.getInviteeId() + "", false);
			sendResStatus = sendReopenEmail(user, survey, respondent, strBuf.toString(), respEmail);
			/* Don't reopen response if email was not sent */
			if (sendResStatus != 1) {
				notSentCounter++;
				if (oldCompletedDate != 0) {
					respondent.setCompletedDate(oldCompletedDate);
					survey.incrementCompletedRespondentCount();
				}
				respondent.setTicket(oldTicket);
				RespondentManager.updateRespondentInfo(respondent);
				log.warn("SingleResponsesaction: email could not be sent to '" + respEmail + "'");
			} else {
				respCounter++;
			}
		}
		// The failure clause appears in the log only when at least one send failed.
		String noSent = "";
		if (notSentCounter > 0) {
			noSent += ", while " + notSentCounter + " responses failed,";
		}
		log.info(getLogStartText(user) + " has reopen and sent " + respCounter + " responses " + noSent + " for the survey '" + survey.getSurveyName() + "' (id " + survey.getSurveyId() + ")");
		return respCounter;
	}

	/**
	 * Returns the send status of the recipient; 1 means that the email was sent.
	 */
	private int sendReopenEmail(User2 user, SurveyProxy survey, Respondent respondent, String surveyUrl, String respEmail) throws AddressException {
		String surveyName = survey.getSurveyName();
		// The mail uses the respondent's language, falling back to the system language when that
		// language is missing or not valid.
		String userLanguage = respondent.getLanguageCode();
		if (userLanguage == null || !Utilities.isValidLanguageCode(userLanguage))
			userLanguage = SystemGlobals.getLanguage();

		String emailSubject = Utilities.getMessage("survey.reopenAndSend.emailSubject", surveyName, userLanguage);
		String emailBody = Utilities.getMessage("survey.reopenAndSend.emailBody", surveyUrl, userLanguage);
		String senderName = user.getUserName();
		// The user's preference e-mail is the sender address; validateReopenEmails reports an
		// error when it is empty.
		String senderEmail = user.getPreferences().getEmail();

		EmailManager mail = new EmailManager(SystemGlobals.getCharacterEncoding());
		EmailRecipient[] recipients = new EmailRecipient[1];
		recipients[0] = new EmailRecipient(respEmail);
		mail.sendEmail(senderName, senderEmail, recipients, emailSubject, emailBody, "text/plain");
		// sendEmail records a per-recipient status, read back here from the single recipient.
		return recipients[0].getSendStatus();
	}

	private void formatRespondentDates(User2 user, ArrayList responses) {
		SimpleDateFormat sdf = Utilities.getDateFormat(user);
		for (int i = 0; i < responses.size(); i++) {
			RespondentBean respondent = ((RespondentBean) responses.get(i));

			// Entry and completed dates are stored as millisecond values and rendered with the
			// user's date format.
			respondent.setEntryDateString(sdf.format(new Date(respondent.getEntryDate())));

			long compDate = respondent.getCompletedDate();
			String completedDate = sdf.format(new Date(compDate));
			// A completed date of 0 or less marks an unfinished response and is shown as "-".
			if (compDate <= 0) {
				completedDate = "-";
			}
			respondent.setCompletedDateString(completedDate);
		}
	}

	private void applyReopenSelections(HttpServletRequest request, ArrayList responses) {
		long[] respondentIdArray = parseReopenRespondentIds(request);
		// Re-marks the respondents that were selected for reopen and restores the addresses the
		// user typed, so a list shown again with errors keeps the user's input.
		if (respondentIdArray != null && respondentIdArray.length >= 0) {
			for (int i = 0; i < responses.size(); i++) {
				RespondentBean respondent = ((RespondentBean) responses.get(i));
				String emailTryHard = request.getParameter("reopenRespondentEmail_" + respondent.getRespondentId());
				if (!Utilities.isNullOrEmpty(emailTryHard))
					respondent.setEmail(emailTryHard);

				if (containsId(respondentIdArray, respondent.getRespondentId())) {
					respondent.setIsSelected(true);
				}
			}
		}
	}

	/**
	 * Validates the email addresses for reopen and re-send. Makes sure that all provided emails are valid.
	 */
	private ActionMessages validateReopenEmails(User2 user, ArrayList reopenList) {
		// Each invalid address adds a field error tied to its input, reopenRespondentEmail_<id>,
		// with the address and respondent id as message arguments.
		ActionMessages messages = new ActionMessages();
		for (int i = 0; i < reopenList.size(); i++) {
			ListItem item = (ListItem) reopenList.get(i);
			String email = item.getListItemName();

			long respId = item.getListItemId();
			boolean valid = Utilities.isValidEmail(email);
			if (!valid) {
				addFieldError(messages, "survey.sendError.invalidEmail", new String[] { email, respId + "" }, "reopenRespondentEmail_" + respId);
			}
		}

		// check if username email has been set
		if (Utilities.isNullOrEmpty(user.getPreferences().getEmail())) {
			addUserErrorMessage(messages, "survey.sendError.missingUsernameEmail");
		}
		return messages;
	}

	/**
	 * Redirects to noAccess_do with isSimpleLayout=true, matching the simple layout of the
	 * single-response page.
	 */
	private ActionForward prepareNoAccessRedirect(ActionMapping mapping, HttpServletRequest request) {
		return prepareRedirect(mapping, request, "noAccess_do", new String[][] { { "isSimpleLayout", "true" } });
	}

	// Rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// Generic erasure makes this cast unchecked, so any Throwable is rethrown as is; the
		// RuntimeException return type lets callers write "throw sneakyThrow(e)" so the compiler
		// sees the method end there.
		throw (T) thrown;
	}
}
