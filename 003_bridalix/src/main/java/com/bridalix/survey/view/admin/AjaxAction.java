/*
 * Serves the admin screens' AJAX calls. Each handler reads request parameters and resolves the
 * survey, report or portal involved. It then writes an XML or JSON reply straight to the response
 * writer and returns null, so no Struts forward follows. execute wraps every dispatched handler
 * and turns any Throwable into a logged warning plus a generic error message. Handlers that need a
 * session user print a login message and stop when none is found. search builds a list of Lucene
 * queries (category, survey dates, ownership, parsed text) for LuceneSearcher and serialises the
 * hits to JSON. Its checked exceptions are rethrown unchecked so they reach execute.
 */
package com.bridalix.survey.view.admin;

import com.bridalix.survey.business.PipingDetails;
import com.bridalix.survey.business.PipingDetailsMap;
import com.bridalix.survey.business.SurveyManager2;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.SurveySecurityException;
import com.bridalix.survey.business.AccessControl;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.business.lucene.LuceneSearcher;
import com.bridalix.survey.business.lucene.SearchHit;
import com.bridalix.survey.business.lucene.SearchIndexManager;
import com.bridalix.survey.business.report.Report;
import com.bridalix.survey.business.report.ReportManager;
import com.bridalix.survey.exception.SurveyException;
import com.bridalix.survey.reportportal.ReportPortal;
import com.bridalix.survey.reportportal.ReportPortalItem;
import com.bridalix.survey.reportportal.ReportPortalManager;
import com.bridalix.survey.reportportal.ResourceBeanList;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.util.TimeUtil;
import com.bridalix.survey.view.admin.survey.SurveyAdminAction;
import com.bridalix.survey.view.admin.survey.SurveyAdminForm;
import com.bridalix.survey.view.json.JsonUtil;
import com.bridalix.survey.view.util.Util;
import com.bridalix.survey.view.util.XmlResponses;
import com.bridalix.survey.view.util.XmlTags;

import java.io.PrintWriter;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.queryparser.classic.QueryParser.Operator;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.NumericRangeQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import java.io.IOException;

public class AjaxAction extends AdminAjaxDispatchAction {

	public static final String PARAM_NAME_SHOW_SEARCH_FIELD = "displaySearch";
	/**
	 * Request parameter holding the text that getReportPortalList filters portals by.
	 */
	private static final String PARAM_NAME_SEARCH_VALUE = "searchValue";
	
	/**
	 * String token to match searchable string argument in message properties
	 */
	private static final String SEARCH_VALUE_PLACEHOLDER = "[SEARCH_VALUE]";

	/** Max size of a portal list before prompting for search string */
	private static final int MAX_LIST_SIZE = 20;

	/**
	 * Shared by all handlers; the warnings from execute and addToPortal carry full stack traces.
	 */
	protected static Logger log = Logger.getLogger(AjaxAction.class.getName());

	/**
	 * Catches Throwable, not just Exception, so errors and the unchecked rethrow from search are
	 * also caught here and end in the error message. The message is printed after whatever the
	 * handler had already written, and null tells Struts not to forward.
	 */
	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest req,
								 HttpServletResponse res) throws IOException {
		try {
			return super.execute(mapping, form, req, res);
		} catch (Throwable th) {
			log.warn("AjaxAction: unable to process the ajax request: " + Utilities.getStackTraceAsString(th));
			String lang = ActionUtil.getUserLanguage(req);
			res.getWriter().print(XmlResponses.messageInfoXml("global.ajax.errorOccurred",
					"images/medium/box_content/error_16_16.gif", lang));
			return null;
		}
	}
	
	/**
	 * Plain-text connectivity check that needs no login and reads no parameters.
	 */
	public ActionForward test(ActionMapping mapping, ActionForm form, HttpServletRequest req,
			HttpServletResponse res) throws IOException {
		res.getWriter().print("hello from server!");
		log.info("AjaxAction.test() - return \"hello from server!\"");
		return null;
	}
	
	public ActionForward testJSON(ActionMapping mapping, ActionForm form, HttpServletRequest req,
			HttpServletResponse res) throws IOException {
		PrintWriter writer = res.getWriter();
		String callback = req.getParameter("callback");
		// Only plain identifiers are accepted as JSONP callback names
		if (callback != null && callback.matches("[\\w.$]+")) {
			// For example, callback=cb.x yields cb.x("Hello"); while cb(1) fails the pattern and
			// gets the bare text Hello.
			writer.print(callback + "(\"Hello\");");
		} else {
			writer.print("Hello");
		}
		log.info("AjaxAction.test() - return {\"Result\":\"hello from server!\"}");
		return null;
	}

	/**
	 * Returns a list of piping tags for the piping tool.
	 * 
	 * <b>Request Parameters</b>
	 * <ul>
	 * <li>surveyId - long integer identifier of the surveyId</li>
	 * </ul>
	 */
	public ActionForward getPopupPipingList(ActionMapping mapping, ActionForm form,
			HttpServletRequest req, HttpServletResponse res) throws IOException {

		// Get the currently logged user
		User2 user = ActionUtil.getUser(req);
		String lang = ActionUtil.getUserLanguage(req);

		// Without a session user nothing else runs; the attention message is the whole reply.
		if (user == null) {
			res.getWriter().print(XmlResponses.messageInfoXml("global.ajax.errorLogin",
					"images/medium/box_content/attention_16_16.gif", lang));
			return null;
		}

		// A surveyId absent from the request becomes 0, and that value is passed to getSurvey as
		// is.
		long surveyId = Util.getRequestLongValue(req, "surveyId", 0);
		SurveyProxy proxy = SurveyManager2.getSurvey(user, surveyId);
		PipingDetailsMap pipingDetailsMap = proxy.getPipingDetails();
		StringBuffer buf = new StringBuffer();

		// A null map and an empty map both produce the piping.elements.empty message rather than
		// an empty items list.
		if (pipingDetailsMap != null && pipingDetailsMap.size() > 0) {
			// Returns a list of piping tags in XML
			buf.append(XmlTags.xmlHeader);
			buf.append("<items>\n");

			PipingDetails[] pipingArray = pipingDetailsMap.toArray2();
			// Build the piping list xml response
			for (int i = 0; i < pipingArray.length; i++) {
				PipingDetails pdi = pipingArray[i];
				String label = pdi.getPipingName();
				// Label and value are both the piping name, so the client receives the same text
				// for display and for the chosen value.
				String value = pdi.getPipingName();
				XmlResponses.appendLabelValueItem(buf, label, value);
			}

			buf.append("</items>\n");
		} else {
			// The piping list is empty
			buf.append(XmlResponses.messageInfoXml("piping.elements.empty",
					"images/medium/box_content/attention_16_16.gif", lang));

		}

		res.getWriter().print(buf.toString());
		return null;
	}

	
	/**
	 * Lists the user's report portals as XML items, optionally filtered by a search value. When
	 * too many match, it asks for a search value instead.
	 */
	public ActionForward getReportPortalList(ActionMapping mapping, ActionForm form,
											 HttpServletRequest req, HttpServletResponse res) throws IOException {

		// Get the currently logged user
		User2 user = ActionUtil.getUser(req);
		String lang = ActionUtil.getUserLanguage(req);

		if (user == null) {
			res.getWriter().print(XmlResponses.messageInfoXml("global.ajax.errorLogin",
					"images/medium/box_content/attention_16_16.gif", lang));
			return null;
		}

		String searchString = req.getParameter(PARAM_NAME_SEARCH_VALUE);
		boolean useSearch = false;
		// The placeholder token counts as no search, so a client that sends the token unreplaced
		// gets the full list, just as with an empty value.
		if (!Utilities.isNullOrEmpty(searchString) && !Utilities.isEqual(SEARCH_VALUE_PLACEHOLDER, searchString)) {
			useSearch = true;
		}

		ReportPortalManager pm = ReportPortalManager.getInstance();
		ResourceBeanList rbl = null;
		if (useSearch) {
			rbl = pm.searchReportPortals(user, 1, searchString);
		} else {
			rbl = pm.getReportPortalList(user, 1, 0, Integer.MAX_VALUE);
		}
		
		StringBuffer buf = new StringBuffer();
		// Three outcomes: nothing found, more than MAX_LIST_SIZE (for example 21 portals), or the
		// items themselves.
		if (rbl.size() == 0) {
			// We have 0 report portals
			if (useSearch) {
				// After a search, the search form of the message is sent; without a search, the
				// plain message form is sent.
				buf.append(XmlResponses.searchInfoXml("reportPortal.list.noPortals",
						"images/medium/box_content/attention_16_16.gif", lang));
			} else {
				buf.append(XmlResponses.messageInfoXml("reportPortal.list.noPortals",
						"images/medium/box_content/attention_16_16.gif", lang));
			}
		} else if (rbl.size() > MAX_LIST_SIZE) {
			// Applies to search results too: a search matching 25 portals also gets this prompt
			// instead of items.
			buf.append(XmlResponses.searchInfoXml("global.list.enterSearchValue",
					"images/medium/box_content/attention_16_16.gif", lang));
		} else {
			// A list of currently available report portals
			List list = new ArrayList();
			// Beans are copied into an ArrayList because buildItemsXml takes one; the cast below
			// holds because list was created as an ArrayList.
			for (int i=0; i<rbl.size(); i++) {
				list.add(rbl.getBean(i));
			}
			buf.append(XmlResponses.buildItemsXml((ArrayList) list, lang));
		}

		res.getWriter().print(buf.toString());
		return null;
	}
	
	/**
	 * Expects a request parameter called "surveyId" with a value of
	 * a long integer identifier of the survey.
	 */
	public ActionForward getRespondentCounts(ActionMapping mapping, ActionForm form,
			HttpServletRequest req, HttpServletResponse res) throws IOException {
		// Get the currently logged user
		User2 user = ActionUtil.getUser(req);
		String lang = ActionUtil.getUserLanguage(req);

		if (user == null) {
			res.getWriter().print(XmlResponses.messageInfoXml("global.ajax.errorLogin",
					"images/medium/box_content/attention_16_16.gif", lang));
			return null;
		}

		// Get the requested survey
		long surveyId = Util.getRequestLongValue(req, "surveyId", 0);
		SurveyProxy surveyProxy = SurveyManager2.getSurvey(user, surveyId);
		StringBuffer buf = new StringBuffer(XmlTags.xmlHeader);

		// Build the respondent counts xml response
		buf.append("<items>\n");
		
		
		// Stored, incomplete, completed
		XmlResponses.appendLabelValueItem(buf,"stored",""+surveyProxy.getStoredRespondentCount());
		// Counts are turned into strings with "" + so each value is written as its decimal text.
		XmlResponses.appendLabelValueItem(buf,"ongoing",""+surveyProxy.getInProgressRespondentCount());
		XmlResponses.appendLabelValueItem(buf,"completed",""+surveyProxy.getCompletedRespondentCount());
		
		buf.append("</items>\n");

		res.getWriter().print(buf.toString());
		return null;
	}

	/**
	 * Returns the status of the given survey.
	 */
	public ActionForward getSurveyStatus(ActionMapping mapping, ActionForm form,
			HttpServletRequest req, HttpServletResponse res) throws IOException {
		// Get the currently logged user
		User2 user = ActionUtil.getUser(req);
		String lang = ActionUtil.getUserLanguage(req);

		if (user == null) {
			// Answers in JSON rather than XML; status 3 is the same code search sends when no user
			// is logged in.
			res.getWriter().print(JsonUtil.createResultObject(3, null,null)
					.toJSONString());
			return null;
		}

		long surveyId = Util.getRequestLongValue(req, "surveyId", 0);
		SurveyProxy surveyProxy = SurveyManager2.getSurvey(user, surveyId);
		// Status 0 is the success code, as in search.
		JSONObject resultObj = JsonUtil.createResultObject(0, null,
				null);

		resultObj.put("stored", ""+surveyProxy.getStoredRespondentCount());
		resultObj.put("ongoing", ""+surveyProxy.getInProgressRespondentCount());
		resultObj.put("completed", ""+surveyProxy.getCompletedRespondentCount());
		
		// The form only carries data: setStatusInfo fills its status fields, which are copied into
		// the JSON below, and the form is then dropped.
		SurveyAdminForm helperForm = new SurveyAdminForm();
		SurveyAdminAction.setStatusInfo(helperForm, user, surveyProxy, lang);
		
		// Status properties
		resultObj.put("isLockedByAnotherUser", ""+helperForm.getIsLockedByAnotherUser());
		resultObj.put("isStatusUnlockEnabled", ""+helperForm.getIsStatusUnlockEnabled());
		resultObj.put("isStatusLockEnabled", ""+helperForm.getIsStatusLockEnabled());
		resultObj.put("statusImage", ""+helperForm.getStatusImage());
		// Null status values become empty strings, so every status key is present as text;
		// statusLockedBy is stored unchanged when not null.
		resultObj.put("statusLockedBy", helperForm.getStatusLockedBy() == null? "": helperForm.getStatusLockedBy());
		resultObj.put("statusLock", ""+(helperForm.getStatusLock() == null? "": helperForm.getStatusLock()));
		resultObj.put("statusMaxResponses", ""+(helperForm.getStatusMaxResponses() == null? "": helperForm.getStatusMaxResponses()));
		resultObj.put("statusSchedule", ""+(helperForm.getStatusSchedule() == null? "": helperForm.getStatusSchedule()));
		resultObj.put("statusQuotasReached", ""+(helperForm.getStatusQuotasReached() == null? "": helperForm.getStatusQuotasReached()));
		resultObj.put("statusAvailable", ""+(helperForm.getStatusAvailable() == null? "": helperForm.getStatusAvailable()));
		// questionCount and translationCount are stored as their own values, not as strings like
		// the keys above.
		resultObj.put("questionCount", surveyProxy.getQuestionCount());
		resultObj.put("translationCount", SurveyAdminAction.setTranslationCounts(helperForm, user, surveyProxy));
		// Read after setTranslationCounts has been given the same form; moving this above that
		// call would read the form before the call ran.
		resultObj.put("translationCountNeedsUpdate", helperForm.getTranstlationCountNeedsUpdate());
		
		res.getWriter().print(resultObj.toJSONString());
		return null;
	}

	/**
	 * Returns the file generation progress for the given report file type.
	 */
	public ActionForward getReportFileProgress(ActionMapping mapping, ActionForm form,
			HttpServletRequest req, HttpServletResponse res) throws IOException {
		
		// The report is retrieved as the system user
		long reportId = Util.getRequestLongValue(req, "reportId", 0);
		Report report = ReportManager.getReport(SystemGlobals.getSystemUser(),
				reportId, 0);
		// reportFileType defaults to 0 when absent and selects whose progress is read.
		int reportFileType = Util.getRequestIntValue(req, "reportFileType", 0);
		boolean inProgress = report.isProgressing(reportFileType);
		// The cast truncates, so a progress of 42.7 is reported as 42.
		int progress = (int)report.getProgress(reportFileType);
		
		StringBuffer buf = new StringBuffer(XmlTags.xmlHeader);
		buf.append("<items>\n");
		// The boolean is written as the text true or false.
		XmlResponses.appendLabelValueItem(buf, "inProgress", ""+inProgress);
		XmlResponses.appendLabelValueItem(buf, "progress", ""+progress);
		buf.append("</items>\n");
		res.getWriter().print(buf.toString());
		
		return null;
	}

	/**
	 * Add the given report file to the report portal
	 */
	public ActionForward addToPortal(ActionMapping mapping, ActionForm form,
			HttpServletRequest req, HttpServletResponse res) throws IOException {
		
		User2 user = ActionUtil.getUser(req);
		String lang = ActionUtil.getUserLanguage(req);
		PrintWriter writer = res.getWriter();

		if (user == null) {
			// User is logged out; return attention message to top frame
			writer.print(XmlResponses.messageInfoXml("global.ajax.errorLogin",
					"images/medium/box_content/attention_16_16.gif", lang));
			return null;
		}
		
		// Struts fills this form from the request parameters pid, rid and rft, matching its
		// property names.
		AjaxForm sForm = (AjaxForm) form;
		try {
			if (sForm.getRft() == 4) {
				// This file type requires an extra feature access
				if (!AccessControl.hasPluginFeatureAccess(user, 15)) {
					// User is not authorized; return attention message to top frame
					writer.print(XmlResponses.messageInfoXml("notauthorized.boxTitle",
						"images/medium/box_content/no_access_16_16.gif",
						lang));
					return null;
				}
			}
			
			ReportPortalManager pm = ReportPortalManager.getInstance();
			ReportPortal portal = pm.getReportPortal(user, sForm.getPid());
			Report report = ReportManager.getReport(user,
					sForm.getRid(), 0);
			// Create a relative url to the resource
			String resourceUrl = Util.getRelativeReportFileUrl(sForm.getRid(), sForm.getRft());
			// The new item gets the report id, the relative link and the report's name before it
			// is stored. portal.getId() is used rather than the raw pid.
			ReportPortalItem item = ReportPortal.createItem();
			item.setReportId(sForm.getRid());
			item.setType(1);
			item.getLink().setLocation(resourceUrl);
			item.setText(report.getName());
			pm.addPortalItem(user, portal.getId(), item);
		} catch (SurveySecurityException e) {
			writer.print(XmlResponses.messageInfoXml("global.noAccess",
					"images/medium/box_content/no_access_16_16.gif", lang));
			return null;
		} catch (SurveyException e) {
			// Log the error
			log.warn("AjaxAction.addToPortal(): " + Utilities.getStackTraceAsString(e));
			writer.print(XmlResponses.messageInfoXml("global.ajax.errorOccurred",
					"images/medium/box_content/error_16_16.gif", lang));
			return null;
		}
		// Reached only when every step above finished without an exception.
		writer.print(XmlResponses.messageInfoXml("global.confirm.operationSuccessful",
				"images/medium/box_content/confirmation_16_16.gif", lang));
		return null;
	}

	/**
	 * This is an AJAX search method for returning search results back to the view in JSON format.
	 * The search is done against a Lucene index.
	 */
	public void search(ActionMapping mapping, ActionForm form, 
			HttpServletRequest req, HttpServletResponse res) {
		
		// The whole body is wrapped because this method declares no exceptions. IOException from
		// getWriter, ParseException from the parser and decoding errors leave through rethrow.
		try {
		
		User2 loginUser = ActionUtil.getUser(req);
		PrintWriter writer = res.getWriter();
		
		if (loginUser == null) {
			// User is logged out; inform the frontend
			JSONObject resultObj = JsonUtil.createResultObject(3, 
					null, null);
			writer.print(resultObj.toJSONString());
			return;
		}
		
		String searchTerm = Util.getRequestStringValue(req, "searchTerm", "");
		// Decoded with UTF-8, so a remaining caf%C3%A9 becomes café and a plus sign becomes a
		// space.
		searchTerm = URLDecoder.decode(searchTerm, "UTF-8");
		
		// With an unbalanced number of quotes, all quotes are removed
		if (StringUtils.countMatches(searchTerm, "\"") % 2 !=0){ // Is uneven
			// Example: "red car with one quote becomes red car, while "red car" keeps both quotes
			// and stays a phrase.
			searchTerm = searchTerm.replaceAll("\"", "");
		}
		
		// Leading wildcards are not allowed
		if (searchTerm.startsWith("*") || searchTerm.startsWith("?")) {
			// Error status 1 with a localised message. The check runs on the decoded term, before
			// lower-casing.
			writer.print(JsonUtil.createResultObject(1, 
					Utilities.getMessage("search.error.startWithWildcardIllegal", getLocale(req)),
					null)
					.toJSONString());
			return;
		}
		
		// The status filter defaults to all, which adds no date restriction.
		boolean searchSurveys = Util.getRequestBooleanValue(req, "searchSurveys");
		String searchSurveysStatus = Util.getRequestStringValue(req, "searchSurveysStatus", "all");
		boolean searchFolders = Util.getRequestBooleanValue(req, "searchFolders");
		boolean searchUsers = Util.getRequestBooleanValue(req, "searchUsers");
		
		// Check the search term
		if (Utilities.isNullOrEmpty(searchTerm)) {
			// An empty term becomes null, so no text query is added later and the log shows
			// [null].
			searchTerm = null;
		} else {
			// Lower-casing also turns the operators AND, OR and NOT into plain words for the
			// classic QueryParser.
			searchTerm = searchTerm.toLowerCase();
		}
		
		// Passed to the searcher as the hit limit; 500 when the parameter is absent.
		int maxHits = Util.getRequestIntValue(req, "maxHits", 500);
		long startTime = System.currentTimeMillis();

		LuceneSearcher searcher = new LuceneSearcher();
		if (!searcher.isInitialized()) {
			// Search index is not yet initialized
			JSONObject resultObj = JsonUtil.createResultObject(1,
					Utilities.getMessage("search.error.indexNotInitialized", getLocale(req)),
					null);
			writer.print(resultObj.toJSONString());
			return;
		}

		// Each entry is handed to searcher.search as a separate query.
		List<Query> queries = new ArrayList<Query>();

		// Collects the chosen categories as SHOULD clauses. It is added to queries even when no
		// category flag is set, in which case it stays empty.
		BooleanQuery queryA = new BooleanQuery();

		// Restrict searching to surveys
		if (searchSurveys) {
			// Codes match toCategoryName: 3 is survey, 2 is folder and 12 is user. Code 11 (poll)
			// is never requested here but is still named if a hit carries it.
			queryA.add(new TermQuery(new Term("category", "3")), Occur.SHOULD);
			// Restrict surveys by their status
			if (!"all".equals(searchSurveysStatus)) {
				BooleanQuery queryDates = new BooleanQuery();
				if ("open".equals(searchSurveysStatus)) {
					// Open now
					queryDates.add(NumericRangeQuery.newLongRange("start date", Long.MIN_VALUE, TimeUtil.getLongTime(), true, false), Occur.MUST);
					queryDates.add(NumericRangeQuery.newLongRange("stop date", TimeUtil.getLongTime(), Long.MAX_VALUE, true, false), Occur.MUST);
					queries.add(queryDates);
				}
				if ("closed".equals(searchSurveysStatus)) {
					// Closed means start date at or after now, or stop date before now. The SHOULD
					// clauses let either range match, so a survey that ended yesterday qualifies
					// through the second range alone.
					queryDates.add(NumericRangeQuery.newLongRange("start date", TimeUtil.getLongTime(), Long.MAX_VALUE, true, false), Occur.SHOULD);
					queryDates.add(NumericRangeQuery.newLongRange("stop date", Long.MIN_VALUE, TimeUtil.getLongTime(), true, false), Occur.SHOULD);
					BooleanQuery queryNest = new BooleanQuery();
					// queryNest matches exactly when queryDates does, since its only clause is
					// MUST; the open case adds queryDates directly instead.
					queryNest.add(new BooleanClause(queryDates, Occur.MUST));
					queries.add(queryNest);
				}
			}
		}
		
		if (searchFolders) {
			queryA.add(new TermQuery(new Term("category", "2")), Occur.SHOULD);
		}
		
		if (searchUsers) {
			queryA.add(new TermQuery(new Term("category", "12")), Occur.SHOULD);
		}
		queries.add(queryA);
		
		// The user does not have a superuser role; include only the resources that belong to the user
		if (!isSuperUser(loginUser)) {
			// Ownership filter on the users field, comparing the login user's id as text.
			queries.add(new TermQuery(new Term("users", loginUser.getUserId()+"")));
		}
		
		BooleanQuery queryB = new BooleanQuery();
		
		if (!Utilities.isNullOrEmpty(searchTerm)) {
			// Parse the search term with the survey name as the default field
			QueryParser parser = new QueryParser("surveyName", SearchIndexManager.getInstance().getAnalyzer());
			// With AND as default, red car needs both words in surveyName rather than either one.
			parser.setDefaultOperator(Operator.AND);
			Query search = parser.parse(searchTerm);
			// queryB holds SHOULD clauses, so a hit can match by name or by id.
			queryB.add(search, Occur.SHOULD);
			
			// If the search term is a number, also include hits that have this number as a resource ID
			try {
				// A term like 1234 also matches resource id 1234. By contrast, 3000000000 exceeds
				// int and 12a is not a number, so neither adds an id clause.
				int termAsInt = Integer.parseInt(searchTerm);
				queryB.add(new TermQuery(new Term("id", termAsInt+"")), Occur.SHOULD);
			} catch (NumberFormatException ex) {
				// Do nothing
			}
			
			queries.add(queryB);
		}
		
		List<SearchHit> hits = searcher.search(queries, true, maxHits);
		// Measured from before the searcher was created, so it covers setup and query building as
		// well as the search.
		long searchTime = System.currentTimeMillis() - startTime;

		StringBuffer sb = new StringBuffer();
		sb.append(getLogStartText(loginUser)).append(" searched for [").append(searchTerm)
		.append("] in categories [ ")
		.append(searchSurveys ? "surveys " : "")
		.append(searchFolders ? "folders " : "")
		.append(searchUsers ? "users " : "")
		.append("]. Time: ").append(searchTime).append(" ms");
		
		// Produces a line such as: ... searched for [red] in categories [ surveys folders ]. Time:
		// 12 ms
		log.info(sb.toString());
		
		JSONArray resultArray = new JSONArray();
		int count = 0;
		// Every hit becomes one JSON object, so count always ends equal to hits.size().
		for (int i=0; i<hits.size(); i++) {
			SearchHit hit = hits.get(i);
			JSONObject objData = new JSONObject();
			objData.put("resourceId", new Long(hit.getId()));
			// A category code that toCategoryName does not know is sent as null.
			objData.put("category", toCategoryName(hit.getCategory()));
			objData.put("resourceName", hit.getResourceName());
			objData.put("path", hit.getPath());
			objData.put("login", hit.getLogin());
			resultArray.add(objData);
			count++;
		}
		
		JSONObject resultObj = JsonUtil.createResultObject(0, null, null);
		resultObj.put("searchTime", searchTime);
		resultObj.put("count", count);
		resultObj.put("resultArray", resultArray);
		writer.print(resultObj.toJSONString());

		} catch (Throwable t) {
			throw rethrow(t);
		}
	}
	
	/**
	 * Maps the index's category codes to the names sent to the client; any other code, including
	 * null, gives null.
	 */
	private String toCategoryName(String type) {
		if ("3".equals(type)) {
			return "survey";
		} else if ("11".equals(type)) {
			return "poll";
		} else if ("2".equals(type)) {
			return "folder";
		} else if ("12".equals(type)) {
			return "user";
		}
		return null;
	}
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
		throw (T) t;
	}
}
