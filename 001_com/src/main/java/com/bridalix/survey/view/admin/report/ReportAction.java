/*
 * Handles the admin pages for creating and viewing survey reports. unspecified and
 * viewCreateReport show the create form, createReport checks the posted form and publishes a new
 * report, and viewReport opens an existing one. Each action runs its gate checks in turn (license
 * level, feature access, object permission, survey access, plugin report limit), logs the reason
 * and returns a forward as soon as one fails. A ReportForm carries state between steps: the
 * actions set its survey and report ids before populateSuperForm reads them to load navigation,
 * breadcrumbs and page actions. buildReportDefinition assembles new reports, and
 * populateReportForm reads those fields back when a report is viewed.
 */
package com.bridalix.survey.view.admin.report;

import app.report.ChartAttributes;
import app.report.LocaleMessages;
import app.report.ReportManager;
import app.report.SurveyDocument;

import strings.StringTable;

import errors.ReportException;

import com.bridalix.survey.business.AccessControl;
import com.bridalix.survey.business.LookupCache;
import com.bridalix.survey.business.Survey;
import com.bridalix.survey.business.SurveyException;
import com.bridalix.survey.business.SurveyManager;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.TemplateRegistry;
import com.bridalix.survey.business.User;
import com.bridalix.survey.business.UserManager;
import com.bridalix.survey.plugin.PluginRegistry;
import com.bridalix.survey.plugin.interfaces.ICreateReportLimit;
import com.bridalix.survey.util.SystemClock;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.admin.AdminActionForm;
import com.bridalix.survey.view.admin.AdminDispatchAction;
import com.bridalix.survey.view.admin.AdminTableBuilder;
import com.bridalix.survey.view.admin.AdminViewUtils;
import com.bridalix.survey.view.util.MenuListItem;
import com.bridalix.survey.view.util.Util;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessages;

/**
 * Controller class for reports.
 *
 */
public class ReportAction extends AdminDispatchAction
{
	private static final String NEW_REPORT_ACTION = "newReport";
	private static final String REPORT_TYPE = "report";

	private static final String SEPARATOR = "-";
	private static final String	POLL_REPORT_ACTION = "pollReport";
	private static final String SURVEY_REPORT_ACTION = "surveyReport";


	/**
	 * If 'action' parameter is not set, then show the create report form.
	 */
	public ActionForward unspecified(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
		throws Exception
	{
		// Delegates so that a request with no action parameter gets the same checks and page as an
		// explicit viewCreateReport call.
		return viewCreateReport(mapping, form, request, response);
	}

	/**
	 * View a report.
	 *
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 * @throws Exception
	 */
	public ActionForward viewReport(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
		throws Exception
	{
		ReportForm reportForm = (ReportForm)form;
		User user = AdminViewUtils.getCurrentUser(request);
		// The report id comes from a request parameter, with 0 as the default when it is absent.
		// It is stored on the form early because populateSuperForm reads it back at the end.
		long reportId = Util.getRequestLongValue(request, StringTable.getString(407268), 0L);
		reportForm.setReportId(reportId);

		// The report is opened before the permission check because that check needs the survey id,
		// which is held in the document's definition id.
		SurveyDocument document = ReportManager.openReport(user, reportId, 0);
		long surveyId = document.getDefinitionId();

		// Permission is checked on the report and its survey with level 1. On failure the denial
		// is logged and the tertiary forward is returned without loading the survey.
		if (!checkPermission(user, reportId, surveyId, 1))
		{
			String reportName = LookupCache.lookup(4, reportId);
			AppLog.info(buildUserLabel(user) + StringTable.getString(479186) + reportName +
						StringTable.getString(387533) + reportId + StringTable.getString(359170) + reportForm.getSurveyName() +
						StringTable.getString(402707) + reportForm.getSurveyId() + StringTable.getString(387539));
			return forwardTertiary(mapping, request, response, reportForm);
		}
		// Viewing needs feature 14, while both create actions check feature 13.
		if (!AccessControl.hasFeatureAccess(user, 14))
		{
			AppLog.info(buildUserLabel(user) + StringTable.getString(471148));
			return forwardTertiary(mapping, request, response, reportForm);
		}

		// The survey is loaded only after both checks pass. Its session id and owner become the
		// form's survey id and name, which the later log lines and populateSuperForm use.
		Survey survey = SurveyManager.getSurvey(user, surveyId);
		reportForm.setSurveyId(survey.getSessionId());
		reportForm.setSurveyName(survey.getSessionOwner());

		// A survey access denial returns the primary forward, while the earlier denials return the
		// tertiary one.
		if (AdminViewUtils.isAccessDenied(user, survey))
		{
			AppLog.info(buildUserLabel(user) + StringTable.getString(479236) + document.getHeader() +
						StringTable.getString(387533) + reportId + StringTable.getString(479259) + reportForm.getSurveyName() +
						StringTable.getString(402707) + reportForm.getSurveyId() + StringTable.getString(432674));
			return forwardPrimary(mapping, request, response, reportForm);
		}

		// Messages gathered here go into the fourth argument of forwardWithMessages. A warning is
		// added when the document's getHasWarnings returns false.
		ActionMessages messages = new ActionMessages();
		if (!document.getHasWarnings())
		{
			addWarningMessage(messages, StringTable.getString(468998));
		}

		AppLog.info(buildUserLabel(user) + StringTable.getString(479271) + document.getHeader() +
					StringTable.getString(387533) + reportId + StringTable.getString(359170) + reportForm.getSurveyName() +
					StringTable.getString(402707) + reportForm.getSurveyId() + StringTable.getString(387539));

		// Update Recent items list.
		String[][] parameters =
		{
			{StringTable.getString(256486), StringTable.getString(407257)},
			{StringTable.getString(407268), "" + reportId},
		};
		// The recent item links back to this action with the report id. It is tagged with resource
		// type 4 and the report id so that menu history can identify the resource.
		MenuListItem item = Util.createRecentItem(mapping, request, StringTable.getString(479291), document.getHeader(), StringTable.getString(407247), parameters);
		item.setResourceType(4);
		item.setResourceId(reportId);
		addMenuHistory(request, item);

		// The form is filled before populateSuperForm runs, because its -1 branch uses the
		// resource name set on the next line as the page header.
		populateReportForm(request, reportForm, user, document);
		reportForm.setResourceName(document.getHeader());

		// Substate -1 selects the report-view branch of populateSuperForm.
		populateSuperForm(mapping, reportForm, request, response, -1);

		return forwardWithMessages(mapping, request, StringTable.getString(479335), messages, null);
	}


	/**
	 * View a create report form.
	 *
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 * @throws Exception
	 */
	public ActionForward viewCreateReport(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
		throws Exception
	{
		ReportForm pollForm = (ReportForm)form;
		User user = AdminViewUtils.getCurrentUser(request);

		// Without license level 1 the user goes to the alternate forward before any logging or
		// lookup.
		if (!SystemGlobals.hasLicenseLevel(1))
		{
			return forwardAlternate(mapping, request, response, (AdminActionForm)form);
		}
		if (!AccessControl.hasFeatureAccess(user, 13))
		{
			AppLog.info(buildUserLabel(user) + StringTable.getString(470265));
			return forwardTertiary(mapping, request, response, pollForm);
		}

		// The survey id is read from a request parameter, defaulting to 0. createReport takes it
		// from the posted form instead.
		long surveyId = Util.getRequestLongValue(request, StringTable.getString(-23318), 0L);
		Survey survey = SurveyManager.getSurvey(user, surveyId);
		String surveyName = survey.getSessionOwner();

		// The form's survey id must be set here, because isReportLimitReached below reads it back
		// from the form.
		pollForm.setSurveyId(survey.getSessionId());
		pollForm.setSurveyName(survey.getSessionOwner());

		if (AdminViewUtils.isAccessDenied(user, survey))
		{
			AppLog.info(buildUserLabel(user) + StringTable.getString(478979) + surveyName +
						StringTable.getString(478620) + surveyId + StringTable.getString(432674));
			return forwardPrimary(mapping, request, response, pollForm);
		}

		if (isReportLimitReached(user, pollForm.getSurveyId()))
		{
			AppLog.info(buildUserLabel(user) + StringTable.getString(479022));
			return forwardTertiary(mapping, request, response, pollForm);
		}

		AppLog.info(buildUserLabel(user) + StringTable.getString(479070) + surveyName +
					StringTable.getString(387533) + surveyId + StringTable.getString(387539));

		// The object-management check with type 6 runs after the limit check and after the access
		// log line, so a refused user is logged twice.
		if (!canManageObject(user, surveyId, 6))
		{
			AppLog.info(buildUserLabel(user) + StringTable.getString(479115) + surveyName +
						StringTable.getString(387533) + surveyId + StringTable.getString(387539));
			return forwardTertiary(mapping, request, response, pollForm);
		}

		// The survey's language list goes into a request attribute for the create page. The
		// survey's getSize value becomes the form's language code.
		ArrayList languages = Utilities.getSurveyLanguageList(survey, user);
		request.setAttribute(StringTable.getString(479170), languages);

		pollForm.setLanguageCode(survey.getSize());
		pollForm.setResourceName(Utilities.localize(StringTable.getString(478864), pollForm.getUserLanguage()));

		// Substate -2 selects the create-form branch of populateSuperForm.
		populateSuperForm(mapping, pollForm, request, response, -2);

		return forwardTo(mapping, request, StringTable.getString(478912));
	}


	/**
	 * Create a new report.
	 *
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 * @throws Exception
	 */
	public ActionForward createReport(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
		throws Exception
	{
		ReportForm pollForm = (ReportForm)form;
		User user = AdminViewUtils.getCurrentUser(request);

		if (!SystemGlobals.hasLicenseLevel(1))
		{
			return forwardAlternate(mapping, request, response, (AdminActionForm)form);
		}
		if (!AccessControl.hasFeatureAccess(user, 13))
		{
			AppLog.info(buildUserLabel(user) + StringTable.getString(470265));
			return forwardTertiary(mapping, request, response, pollForm);
		}

		// Here the survey id comes from the submitted form. The name used in the log lines comes
		// from LookupCache, because the survey itself is loaded only after the limit and manage
		// checks.
		long surveyId = pollForm.getSurveyId();
		String surveyName = LookupCache.lookup(4, surveyId);

		if (isReportLimitReached(user, pollForm.getSurveyId()))
		{
			AppLog.info(buildUserLabel(user) + StringTable.getString(478814));
			return forwardTertiary(mapping, request, response, pollForm);
		}

		if (!canManageObject(user, surveyId, 6))
		{
			AppLog.info(buildUserLabel(user) + StringTable.getString(470160) + surveyName +
						StringTable.getString(387533) + surveyId + StringTable.getString(387539));
			return forwardTertiary(mapping, request, response, pollForm);
		}

		// Set before validation because the -2 branch of populateSuperForm, which also runs on
		// validation failure, uses the resource name for the page header.
		pollForm.setResourceName(Utilities.localize(StringTable.getString(478864), pollForm.getUserLanguage()));

		Survey survey = SurveyManager.getSurvey(user, surveyId);
		if (AdminViewUtils.isAccessDenied(user, survey))
		{
			AppLog.info(buildUserLabel(user) + StringTable.getString(478881) + surveyName +
						StringTable.getString(478620) + surveyId + StringTable.getString(478627));
			return forwardPrimary(mapping, request, response, pollForm);
		}

		// On validation errors the action name is reset and the create page is rebuilt. It is
		// returned with the errors in the last argument of forwardWithMessages, and nothing is
		// published.
		ActionMessages messages = validateReportForm(pollForm);
		if (hasAnyMessages(messages))
		{
			pollForm.setAction(StringTable.getString(470936));
			populateSuperForm(mapping, pollForm, request, response, -2);
			return forwardWithMessages(mapping, request, StringTable.getString(478912), null, messages);
		}

		// Build report definition.
		String languageCode = survey.getSize();
		// The survey's language code is stored in the new document and also decides which redirect
		// is used below. The report id is read from the document only after publishReport has run.
		SurveyDocument document = buildReportDefinition(user, pollForm, languageCode);
		ReportManager.publishReport(user, document);

		pollForm.setReportId(document.getReportId());
		AppLog.info(buildUserLabel(user) + StringTable.getString(478922) + document.getHeader() +
					StringTable.getString(387533) + document.getReportId() + StringTable.getString(359170) +
					survey.getSessionOwner() + StringTable.getString(387533) + surveyId +
					StringTable.getString(387539));

		// With a null or empty language code the URL is built here and sent through
		// createRedirectNoFlag. Otherwise createRedirect gets the same path and parameters.
		if (!Utilities.isNotNullOrEmpty(languageCode))
		{
			String[][] parameters =
			{
				{StringTable.getString(256486), StringTable.getString(406476)},
				{StringTable.getString(-23318), surveyId + ""},
			};

			String location = Util.createUrl(mapping, StringTable.getString(406462), parameters);
			return createRedirectNoFlag(mapping, request, location, StringTable.getString(478943));
		}

		String[][] parameters =
		{
			{StringTable.getString(256486), StringTable.getString(406476)},
			{StringTable.getString(-23318), surveyId + ""},
		};
		return createRedirect(mapping, request, StringTable.getString(406462), parameters);
	}



	/**
	 * Add the report breadcrumbs, page actions and header to the super form.
	 */
	protected void populateSuperForm(ActionMapping mapping, AdminActionForm form, HttpServletRequest request, HttpServletResponse response, int substate)
		throws Exception
	{
		ReportForm pollForm = (ReportForm)form;
		long surveyId = pollForm.getSurveyId();
		long reportId = pollForm.getReportId();
		// The survey is loaded for its isDirty value, which picks between two page-action keys in
		// each branch.
		Survey survey = SurveyManager.getSurvey(AdminViewUtils.getCurrentUser(request), surveyId);

		// Object navigation is loaded for every substate, and a substate other than -1 or -2 gets
		// only this.
		loadObjectNavigation(mapping, form, request, surveyId);

		switch(substate)
		{
			// Used by the create page and its validation-failure path. Breadcrumbs are keyed by
			// survey id, and the page actions receive only the survey id.
			case -2:
				loadBreadcrumbsWithIndex(mapping, form, request, surveyId, 2, 8);
				String[][] addReportParams =
				{
					{StringTable.getString(-23318), surveyId + ""},
				};
				loadPageActions(mapping, form, request, (survey.isDirty() ? StringTable.getString(469911) : StringTable.getString(469926)), addReportParams);
				setPageHeader(form, StringTable.getString(478729), StringTable.getString(478761), pollForm.getResourceName());
				break;

			// Used by viewReport. Breadcrumbs are keyed by report id and the page actions receive
			// both ids, so the form must already hold the report id.
			case -1:
				loadBreadcrumbs(mapping, form, request, reportId, 8);
				String[][] parameters =
				{
					{StringTable.getString(-23318), surveyId + ""},
					{StringTable.getString(407268), reportId + ""},
				};
				loadPageActions(mapping, form, request, (survey.isDirty() ? StringTable.getString(478777) : StringTable.getString(478788)), parameters);
				setPageHeader(form, StringTable.getString(469943), StringTable.getString(478801), pollForm.getResourceName());
				break;
		}
	}


	/**
	 * Build a new report definition from a report form.
	 *
	 *
	 * @param user
	 * @param pollForm
	 * @param languageCode
	 * @return
	 */
	private SurveyDocument buildReportDefinition(User user, ReportForm pollForm, String languageCode)
	{
		// The header and footer both get the report name, the notes get the language code and the
		// title gets the description. setCreatedTime receives the user id and setParentId the
		// current time. populateReportForm reads them back in the same pairing: getParentId as the
		// creation timestamp and getCreatedTime as the creator's user id.
		SurveyDocument doc = new SurveyDocument();

		doc.setDefinitionId(pollForm.getSurveyId());
		doc.setHeader(pollForm.getReportName());
		doc.setFooter(pollForm.getReportName());
		doc.setNotes(languageCode);
		doc.setTitle(pollForm.getDescription());
		doc.setCreatedTime(user.getUserId());
		doc.setParentId(SystemClock.getCurrentTime());

		// A null or empty code falls back to the locale named by a string-table entry, so the
		// template is always given a locale.
		if (Utilities.isNotNullOrEmpty(languageCode))
		{
			doc.setTemplate(new LocaleMessages(new Locale(languageCode)));
		}
		else
		{
			doc.setTemplate(new LocaleMessages(new Locale(StringTable.getString(74851))));
		}

		// One chart item is appended. The user's default chart attributes are loaded first, then
		// the title, visibility and flags 1 and 8 are set on top, so these four override the
		// defaults.
		ChartAttributes chartAttr = new ChartAttributes();
		chartAttr.loadAttributes(user.getUserInfo().getDefaultChartAttributes());
		chartAttr.setChartTitle(Utilities.localize(StringTable.getString(360633), user.getUserInfo().getLanguage()));
		chartAttr.setVisible(true);
		chartAttr.setFlag(1, true);
		chartAttr.setFlag(8, true);
		doc.appendItem(chartAttr);

		return doc;
	}


	/**
	 * Check if the maximum number of reports per survey has been reached.
	 *
	 * @param user
	 * @param surveyId
	 * @return
	 */
	private boolean isReportLimitReached(User user, long surveyId)
	{
		// Asks each registered ICreateReportLimit plugin in order and stops at the first that
		// reports the limit reached. With no plugins registered the result is always false.
		ArrayList list = PluginRegistry.getPluginsFor(ICreateReportLimit.class.getName());
		for (int i = 0; i < list.size(); i++)
		{
			ICreateReportLimit plugin = (ICreateReportLimit)list.get(i);
			boolean isReached = plugin.isMaxReportsPerSurveyReached(user.getUserId(), surveyId);
			if (isReached)
			{
				return true;
			}
		}
		return false;
	}



	/**
	 * Validate input from a report form.
	 *
	 *
	 * @param pollForm
	 * @return
	 */
	private ActionMessages validateReportForm(ReportForm pollForm)
	{
		ActionMessages messages = new ActionMessages();

		// The empty check and the HTML-character check are independent, so one name can produce
		// both messages. An empty result means the form passed.
		String pollName = pollForm.getReportName();
		if (Utilities.isNullOrEmpty(pollName))
		{
			validateRequired(messages, StringTable.getString(469800), StringTable.getString(478657));
		}
		if (Util.containsHtmlCharacters(pollName))
		{
			validateRequired(messages, StringTable.getString(469840), StringTable.getString(478657));
		}

		return messages;
	}


	/**
	 * Fill a report form from a report.
	 *
	 *
	 * @param request
	 * @param reportForm
	 * @param user
	 * @param report
	 * @throws ReportException
	 * @throws SurveyException
	 */
	private void populateReportForm(HttpServletRequest request, ReportForm reportForm, User user, SurveyDocument report)
		throws ReportException, SurveyException
	{
		// The report's header fills the name and its title fills the description, mirroring
		// buildReportDefinition.
		reportForm.setReportName(report.getHeader());
		reportForm.setDescription(report.getTitle());

		// Report template name.
		String name = Utilities.localize(TemplateRegistry.getInstance().getDefaultName(), reportForm.getUserLanguage());
		// The registry default name is used unless the report has its own attributes, whose name
		// replaces it. Either one is localized to the user's language.
		if (report.getAttributes() != null)
		{
			name = Utilities.localize(report.getAttributes().getName(), reportForm.getUserLanguage());
		}
		reportForm.setTemplateName(name);

		// Format time stamps.
		long time = report.getParentId();
		// getParentId holds the creation time set by buildReportDefinition. A value of 0 or less
		// keeps the placeholder string; otherwise the value is formatted with the user's date
		// format.
		String createdDateTime = StringTable.getString(478655);
		if (time > 0)
		{
			DateFormat format = Utilities.getDateFormat(user);
			createdDateTime = format.format(new Date(time));
		}
		reportForm.setCreatedDate(createdDateTime);

		String createdBy = StringTable.getString(478655);
		// The creator's login is shown only when the stored id is positive and that user is still
		// active, and the lookup runs as the guest user. Any other case keeps the placeholder.
		if (report.getCreatedTime() > 0 && UserManager.isUserActive(report.getCreatedTime()))
		{
			User originator = UserManager.getUser(SystemGlobals.getGuestUser(), report.getCreatedTime());
			createdBy = originator.getLogin();
		}
		reportForm.setCreatedBy(createdBy);
		// The public flag comes from getDecimal. The language display name is built from the code
		// that buildReportDefinition stored in the notes.
		reportForm.setIsPublic(report.getDecimal());
		reportForm.setReportLanguage(Util.getLanguageDisplayName(report.getNotes(), reportForm.getUserLanguage()));

		// Get available survey languages.
		Survey survey = SurveyManager.getSurvey(user, reportForm.getSurveyId());
		reportForm.setSurveyLanguages(Utilities.getSurveyLanguageList(survey, user));

		// The last-recalculated value stays a raw long, and the links table is built from the
		// request, user and report.
		reportForm.setLastRecalculated(report.getCheckpoint());
		reportForm.setReportFileTable(AdminTableBuilder.buildReportLinksTable(request, user, report));
	}
}
