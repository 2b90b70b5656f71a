/*
 * Guards and serves the report look-and-feel screen, where a page template is chosen for a report.
 * execute runs the edition, feature, report-permission and survey-lock checks in that order. Only
 * after all of them pass does it write the report id, survey id and both names into the form and
 * hand on to the superclass. viewEditLookAndFeel and saveLookAndFeel then read those ids back from
 * the form. Viewing fills the form with the current template name and the templates the user may
 * pick; saving turns the requested template name into the report's format info, stores the report
 * and redirects to the report view.
 */
package com.bridalix.survey.view.admin.report;

import com.bridalix.survey.business.AccessControl;
import com.bridalix.survey.business.ResourceNameManager;
import com.bridalix.survey.business.SurveyManager2;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.TemplateManager;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.business.report.Report;
import com.bridalix.survey.business.report.ReportManager;
import com.bridalix.survey.view.admin.ActionUtil;
import com.bridalix.survey.view.admin.AdminActionForm;
import com.bridalix.survey.view.admin.AdminViewDispatchAction;
import com.bridalix.survey.view.util.Util;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * This Action class manages loading and saving of report Look&Feel attributes.
 * 
 */
public class ReportLookAndFeelAction extends AdminViewDispatchAction {

	/** Forward name of the report look and feel page. */
	private static final String lookAndFeelPage = "reportLookAndFeel";

	/**
	 * Each failed check returns its own page at once, so the form is filled only when the user may
	 * edit the report and the survey is not locked by another user.
	 */
	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm actionForm,
			HttpServletRequest request, HttpServletResponse response) {
		ReportLookAndFeelForm form = (ReportLookAndFeelForm) actionForm;
		User2 user = ActionUtil.getUser(request);

		// Check for the required edition license.
		if (!SystemGlobals.hasEdition(1)) {
			return prepareLimitedEditionPage(mapping, request, response,
					(AdminActionForm) actionForm);
		}

		// Check feature access.
		if ((!AccessControl.hasPluginFeatureAccess(user, 11))) {
			log.info(getLogStartText(user)
					+ "does not have feature access to edit reports");
			return prepareNoAccessPage(mapping, request, response, form);
		}

		// Resolve report id from form or request.
		long reportId = form.getReportId(); // form
		// The form value is passed as the fallback, so a reportId request parameter wins: a form
		// holding 7 and a request carrying reportId=9 goes on with 9.
		reportId = Util.getRequestLongValue(request, "reportId", reportId); // request
		// The survey id is taken from the stored report rather than the request, and it has to be
		// known before the permission check below, which takes both ids.
		long surveyId = ReportManager.getReport(user, reportId, 0)
				.getSurveyId();

		String surveyName = ResourceNameManager.getResourceName(3, surveyId);
		String reportName = ResourceNameManager.getResourceName(4, reportId);

		// Check report access rights.
		if (!hasReportAccess(user, reportId, surveyId, 2)) {
			log.info(getLogStartText(user)
					+ "does not have permission to modify report, report '"
					+ reportName + "' (id " + reportId + "), survey '"
					+ surveyName + "' (id " + surveyId + ").");
			return prepareNoAccessPage(mapping, request, response, form);
		}

		// Check survey lock.
		if (ActionUtil.isLockedForUser(user,
				SurveyManager2.getSurvey(user, surveyId))) {
			log.info(getLogStartText(user)
					+ "tried to access report look and feel, but survey is locked by another user, report '"
					+ reportName + "' (id " + reportId + "), survey '"
					+ surveyName + "' (id " + surveyId + ").");
			return prepareSurveyLockedPage(mapping, request, response, form);
		}

		// These values outlive execute: the dispatched methods and populateSuperForm read the ids
		// and names from the form instead of from the request.
		form.setReportId(reportId);
		form.setResourceName(reportName);
		form.setSurveyId(surveyId);
		form.setSurveyName(surveyName);
		return super.execute(mapping, actionForm, request, response);
	}

	/**
	 * Loads the report again by the form's id and copies its name in as the resource name used for
	 * the page title. It then fills the template fields and builds the menu and crumbs with action
	 * -1 before forwarding to the look-and-feel page.
	 */
	public ActionForward viewEditLookAndFeel(ActionMapping mapping,
			ActionForm actionForm, HttpServletRequest request,
			HttpServletResponse response) {

		ReportLookAndFeelForm form = (ReportLookAndFeelForm) actionForm;
		User2 user = ActionUtil.getUser(request);
		long reportId = form.getReportId();

		Report report = ReportManager.getReport(user, reportId, 0);
		form.setResourceName(report.getName());
		form.setReportId(reportId);

		loadLookAndFeel(form, user, report);

		log.info(getLogStartText(user)
				+ "goes to view report look and feel screen, report '"
				+ form.getReportName() + "' (id: " + form.getReportId()
				+ "), survey '" + form.getSurveyName() + "' (id: "
				+ form.getSurveyId() + ")");

		// Runs after the name was copied into the form, so the title set in populateSuperForm
		// shows the report's current name.
		populateSuperForm(mapping, form, request, response, -1);
		return prepareForward(mapping, request, lookAndFeelPage);
	}

	/**
	 * Only the template changes here: the report is loaded fresh, its format info is replaced from
	 * the request, and it is written back with updateReport before the redirect.
	 */
	public ActionForward saveLookAndFeel(ActionMapping mapping,
			ActionForm actionForm, HttpServletRequest request,
			HttpServletResponse response) {
		ReportLookAndFeelForm form = (ReportLookAndFeelForm) actionForm;
		User2 user = ActionUtil.getUser(request);
		long reportId = form.getReportId();

		Report report = ReportManager.getReport(user, reportId, 0);

		applyTemplateFromRequest(request, form, report);

		ReportManager.updateReport(user, report);

		log.info(getLogStartText(user)
				+ "has edited report look and feel attributes, report '"
				+ report.getName() + "' (id " + reportId + "), survey '"
				+ form.getSurveyName() + "' (id " + form.getSurveyId() + ").");

		// The redirect goes to report_do with action=viewReport and this report's id, so after
		// saving the user lands on the report view, not back on this page.
		return prepareConfirmSavedRedirect(mapping, request, Util.createUrl(
				mapping, "report_do", new String[][] {
						{ "action", "viewReport" },
						{ "reportId", reportId + "" } }));
	}

	/**
	 * Reads the template name from the HTTP request and sets the matching
	 * template as the report's format.
	 */
	private void applyTemplateFromRequest(HttpServletRequest request,
			ReportLookAndFeelForm form, Report report) {
		// A request without a template parameter yields an empty name, which is handed to
		// createTemplate as it is.
		String name = Util.getRequestStringValue(request, "template", "");
		TemplateManager manager = TemplateManager.getInstance();

		report.setFormatInfo(manager.createTemplate(name, 1));
	}

	/**
	 * A report without format info is shown as using the template named default; otherwise the
	 * name is extracted from the template file held in its format info.
	 */
	private void loadLookAndFeel(ReportLookAndFeelForm form, User2 user,
			Report report) {

		TemplateManager manager = TemplateManager.getInstance();

		// Page template.
		if (report.getFormatInfo() == null) {
			form.setTemplate("default");
		} else {
			form.setTemplate(manager.extractTemplateName(report.getFormatInfo()
					.getTemplateFile()));
		}

		// List of report templates available to the user.
		form.setReportTemplates(manager.getTemplateSet(user, 1).getTemplates(
				user));
	}

	/**
	 * Every action value sets the survey context guide and the crumbs for this report. Only -1,
	 * the value viewEditLookAndFeel passes, also adds the action menu with the survey and report
	 * ids and the page title with its icon and the report name.
	 */
	@Override
	protected void populateSuperForm(ActionMapping mapping,
			AdminActionForm actionForm, HttpServletRequest request,
			HttpServletResponse response, int action) {
		ReportLookAndFeelForm form = (ReportLookAndFeelForm) actionForm;
		long surveyId = form.getSurveyId();
		long reportId = form.getReportId();

		setContextGuideSurvey(mapping, actionForm, request, surveyId);
		setCrumbs(mapping, actionForm, request, reportId, 8);

		switch (action) {
		case -1: {

			setActionMenu(mapping, actionForm, request, lookAndFeelPage,
					new String[][] { { "surveyId", surveyId + "" },
							{ "reportId", reportId + "" } });

			// Page title.
			setPageAttributes(actionForm, "images/big/report_edit_48_48.png",
					"report.lookAndFeel.title", form.getResourceName());
			break;
		}
		default:
			break;
		}
	}

}
