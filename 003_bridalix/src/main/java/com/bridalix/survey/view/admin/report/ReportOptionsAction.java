/*
 * Guards and serves the report options screen: caching, recalculation period, public or private
 * status, incomplete responses, table of contents, drilldowns and description. execute runs the
 * same sequence of edition, feature, report-permission and survey-lock checks as the look-and-feel
 * screen and, once all of them pass, stores the ids and names in the form. viewEditOptions copies
 * the stored report's settings into the form through loadReportOptions. saveOptions copies them
 * back through applyOptionsToReport, persists the report and redirects to the report view. The two
 * copy methods map the same fields in opposite directions, except that drilldowns are gated
 * differently on each side.
 */
package com.bridalix.survey.view.admin.report;

import com.bridalix.survey.business.AccessControl;
import com.bridalix.survey.business.ResourceNameManager;
import com.bridalix.survey.business.SurveyManager2;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.business.report.Report;
import com.bridalix.survey.business.report.ReportManager;
import com.bridalix.survey.util.Utilities;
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
 * This Action class manages loading and saving of report options.
 * 
 */
public class ReportOptionsAction extends AdminViewDispatchAction {

	/** Forward name of the report options page. */
	private static final String optionsPage = "reportOptions";

	/**
	 * The edition and feature checks need only the user, while the permission and lock checks need
	 * the survey id, which is read from the stored report.
	 */
	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm actionForm,
			HttpServletRequest request, HttpServletResponse response) {

		ReportOptionsForm form = (ReportOptionsForm) actionForm;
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
			return prepareNoAccessPage(mapping, request, response,
					(AdminActionForm) actionForm);
		}

		// Resolve report id from form or request.
		long reportId = form.getReportId(); // form
		// A reportId request parameter overrides the id already held by the form, which serves as
		// the fallback.
		reportId = Util.getRequestLongValue(request, "reportId", reportId); // request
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
					+ "tried to access report options, but survey is locked by another user, report '"
					+ reportName + "' (id " + reportId + "), survey '"
					+ surveyName + "' (id " + surveyId + ").");
			return prepareSurveyLockedPage(mapping, request, response, form);
		}

		// Both names get the same value because the log line in viewEditOptions reads reportName
		// and the page title in populateSuperForm reads resourceName.
		form.setReportId(reportId);
		form.setReportName(reportName);
		form.setResourceName(reportName);
		form.setSurveyId(surveyId);
		form.setSurveyName(surveyName);
		return super.execute(mapping, actionForm, request, response);
	}

	/**
	 * The report name is not read again here; the names set in execute feed both the log line and
	 * the title.
	 */
	public ActionForward viewEditOptions(ActionMapping mapping,
			ActionForm actionForm, HttpServletRequest request,
			HttpServletResponse response) {
		ReportOptionsForm form = (ReportOptionsForm) actionForm;
		User2 user = ActionUtil.getUser(request);

		loadReportOptions(form, user,
				ReportManager.getReport(user, form.getReportId(), 0));

		log.info(getLogStartText(user)
				+ "goes to view report options screen, report '"
				+ form.getReportName() + "' (id " + form.getReportId()
				+ "), survey '" + form.getSurveyName() + "' (id: "
				+ form.getSurveyId() + ")");

		populateSuperForm(mapping, form, request, response, -1);
		return prepareForward(mapping, request, optionsPage);
	}

	/**
	 * Loads the report by the id kept in the form, overwrites its option fields from the submitted
	 * form, stores it, and redirects to the report view with a saved confirmation.
	 */
	public ActionForward saveOptions(ActionMapping mapping,
			ActionForm actionForm, HttpServletRequest request,
			HttpServletResponse response) {
		ReportOptionsForm form = (ReportOptionsForm) actionForm;
		User2 user = ActionUtil.getUser(request);
		long reportId = form.getReportId();

		Report report = ReportManager.getReport(user, reportId, 0);

		applyOptionsToReport(form, report);

		ReportManager.updateReport(user, report);

		log.info(getLogStartText(user)
				+ "has edited report options, report '" + report.getName()
				+ "' (id " + reportId + "), survey '" + form.getSurveyName()
				+ "' (id " + form.getSurveyId() + ").");

		return prepareConfirmSavedRedirect(mapping, request, Util.createUrl(
				mapping, "report_do", new String[][] {
						{ "action", "viewReport" },
						{ "reportId", reportId + "" } }));
	}

	/**
	 * Copies every editable option from the form onto the loaded report. The security status goes
	 * through setDirty: the exact string public sets it to true, and any other value sets it to
	 * false. The description is copied exactly as submitted.
	 */
	private void applyOptionsToReport(ReportOptionsForm form, Report report) {
		// Cache attributes.
		report.setCacheOn(form.getCacheOn());

		// A period of zero or below falls back to 5: a submitted 0 or -3 is stored as 5, while 12
		// is stored as 12.
		long peroid = form.getRecalculatingPeriode();
		if (peroid <= 0) {
			peroid = 5;
		}
		report.setRecalculatingPeriode(peroid);

		// security
		report.setDirty(Utilities.stringEquals("public", form
				.getSecurityStatus()));

		report.setIncludeIncomplete(form.getIncludeIncomplete());

		// TOC
		report.setShowTOC(form.getShowTOC());

		// Drilldowns depend on the edition license.
		if (SystemGlobals.hasEdition(1)) {
			// Without the edition the flag is always cleared, whatever the form sent; this save
			// path checks only the edition, not the feature 64 access that loadReportOptions also
			// requires.
			report.setFlagged(form.getEnableDrilldowns());
		} else {
			report.setFlagged(false);
		}

		// Description.
		report.setDescription(form.getDescription());
	}

	/**
	 * Fills the form from the stored report and turns the isDirty flag into the string public or
	 * private for the security field.
	 */
	private void loadReportOptions(ReportOptionsForm form, User2 user,
			Report report) {
		// Cache attributes.
		form.setRecalculatingPeriode(report.getRecalculatingPeriode());
		form.setCacheOn(report.getCacheOn());

		form
				.setSecurityStatus(report.isDirty() ? "public"
						: "private");

		form.setIncludeIncomplete(report.getIncludeIncomplete());

		// TOC
		form.setShowTOC(report.getShowTOC());

		// Description.
		form.setDescription(report.getDescription());

		// Check drilldown display enabled status depending of license.
		boolean hasEnterpriseEditionLicenseKey = SystemGlobals
				.hasEdition(1);
		// Drilldowns appear as enabled only when both the edition and feature 64 access are
		// present and the report's flag is set.
		boolean hasReportDrilldownFeature = AccessControl
				.hasPluginFeatureAccess(user, 64);
		if ((hasEnterpriseEditionLicenseKey) && (hasReportDrilldownFeature)) {
			form.setEnableDrilldowns(report.isFlagged());
		} else {
			form.setEnableDrilldowns(false);

			// The note is the global.disabledByLicense message in the user's language wrapped in
			// parentheses. It is set only on this branch, so when drilldowns are allowed the field
			// keeps whatever it held before.
			form.setDrilldownDisabledText("("
					+ Utilities.getMessage("global.disabledByLicense", form
							.getUserLanguage()) + ")");
		}
	}

	/**
	 * Sets the survey context guide and crumbs for every action value; for -1, passed by
	 * viewEditOptions, it also adds an action menu carrying only the report id and the options
	 * page title.
	 */
	@Override
	protected void populateSuperForm(ActionMapping mapping,
			AdminActionForm actionForm, HttpServletRequest request,
			HttpServletResponse response, int action) {
		ReportOptionsForm form = (ReportOptionsForm) actionForm;
		long surveyId = form.getSurveyId();
		long reportId = form.getReportId();

		setContextGuideSurvey(mapping, actionForm, request, surveyId);
		setCrumbs(mapping, actionForm, request, reportId, 8);

		switch (action) {
		case -1: {

			setActionMenu(mapping, actionForm, request, optionsPage,
					new String[][] { { "reportId", reportId + "" } });

			// Page title.
			setPageAttributes(actionForm,
					"images/big/report_settings_48_48.png", "report.options.title",
					form.getResourceName());
			break;
		}
		default:
			break;
		}
	}
}
