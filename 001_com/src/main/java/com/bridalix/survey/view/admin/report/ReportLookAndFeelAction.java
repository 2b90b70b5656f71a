/*
 * Lets an administrator view and change which template a report uses. execute runs first on every
 * request: it checks the license level, feature access, report permission and survey access, then
 * copies the report and survey ids and names into the form before handing on to the superclass.
 * viewEditLookAndFeel reads the current template and the available templates into the form and
 * builds the page. saveLookAndFeel writes the chosen template into the report and redirects. Both
 * handlers reopen the report by the id that execute stored in the form, so they depend on it
 * having run first.
 */
package com.bridalix.survey.view.admin.report;

import app.report.ReportManager;
import app.report.SurveyDocument;
import strings.StringTable;

import com.bridalix.survey.business.AccessControl;
import com.bridalix.survey.business.LookupCache;
import com.bridalix.survey.business.SurveyManager;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.TemplateRegistry;
import com.bridalix.survey.business.User;
import com.bridalix.survey.view.admin.AdminActionForm;
import com.bridalix.survey.view.admin.AdminDispatchAction;
import com.bridalix.survey.view.admin.AdminViewUtils;
import com.bridalix.survey.view.util.Util;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ReportLookAndFeelAction extends AdminDispatchAction{

    private static final String LOOK_AND_FEEL_ACTION_NAME = "reportLookAndFeel";

    @Override
    public ActionForward execute(
            ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response)
	            throws Exception {
		ReportLookAndFeelForm reportTemplateForm = (ReportLookAndFeelForm) form;
		User user = AdminViewUtils.getCurrentUser(request);
		// The license test comes before any lookup, so a request without license level 1 never
		// opens a report.
		if (!SystemGlobals.hasLicenseLevel(1)) {
			return forwardAlternate(mapping, request, response, (AdminActionForm)form);

		}
		// Feature 11 is checked per user. A refusal is logged and sent to the tertiary forward,
		// the same route as a failed report permission below.
		if (!AccessControl.hasFeatureAccess(user, 11)) {
			AppLog.info(buildUserLabel(user) + StringTable.get(467743));
			return forwardTertiary(mapping, request, response, reportTemplateForm);
		}

		// The request parameter wins. When the request lacks it, the form's current reportId is
		// the default.
		long reportId = Util.getRequestLongValue(request, StringTable.get(407268), reportTemplateForm.getReportId());
		SurveyDocument report = ReportManager.openReport(user, reportId, 0);
		// The survey id is read from the opened report, not from the request, so the checks below
		// always apply to the survey that owns this report.
		long surveyId = report.getDefinitionId();
		String surveyName = LookupCache.lookup(3, surveyId);
		String reportName = LookupCache.lookup(4, reportId);

		// Permission level 2 on the report and its survey is required. Both names and ids go into
		// the log line before the tertiary forward.
		if(!checkPermission(user, reportId, surveyId, 2)){
			AppLog.info(buildUserLabel(user) + StringTable.get(467788) + reportName
					+ StringTable.get(402707) + reportId+ StringTable.get(359170) + surveyName + StringTable.get(402707) + surveyId + StringTable.get(387539));
			return forwardTertiary(mapping, request, response, reportTemplateForm);
		}
		// Even with report permission, access to the owning survey can still be denied. That case
		// goes to the primary forward instead.
		if(AdminViewUtils.isAccessDenied(user, SurveyManager.getSurvey(user, surveyId))){
			AppLog.info(buildUserLabel(user) + StringTable.get(469715) + reportName
					+ StringTable.get(402707) + reportId+ StringTable.get(359170) + surveyName + StringTable.get(402707) + surveyId + StringTable.get(387539));
			return forwardPrimary(mapping, request, response, reportTemplateForm);
		}
		// The handler methods and populateSuperForm read these four values back, so they must be
		// set before super.execute.
		reportTemplateForm.setReportId(reportId);
		reportTemplateForm.setResourceName(reportName);
		reportTemplateForm.setSurveyId(surveyId);
		reportTemplateForm.setSurveyName(surveyName);
		return super.execute(mapping, form, request, response);
    }

	public ActionForward viewEditLookAndFeel(
			ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response)
                        throws Exception{
		ReportLookAndFeelForm reportTemplateForm = (ReportLookAndFeelForm) form;
		User user = AdminViewUtils.getCurrentUser(request);
		long reportId = reportTemplateForm.getReportId();
		SurveyDocument report = ReportManager.openReport(user, reportId, 0);
		// The page header uses resourceName, so the report's own header replaces the lookup name
		// that execute stored.
		reportTemplateForm.setResourceName(report.getHeader());
		reportTemplateForm.setReportId(reportId);
		append(reportTemplateForm, user,  report);
		AppLog.info(buildUserLabel(user) + StringTable.get(469664) + reportTemplateForm.getReportName()
				+ StringTable.get(359162) + reportTemplateForm.getReportId() + StringTable.get(359170) + reportTemplateForm.getSurveyName()
				+ StringTable.get(359162) + reportTemplateForm.getSurveyId() +StringTable.get(336143) );
		// Mode -1 makes populateSuperForm add the page actions and header on top of navigation and
		// breadcrumbs.
		populateSuperForm(mapping, reportTemplateForm, request, response, -1);
		return forwardTo(mapping, request, StringTable.get(469568));
	}

	public ActionForward saveLookAndFeel(
			ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response)
	                    throws Exception {
		ReportLookAndFeelForm reportTemplateForm = (ReportLookAndFeelForm) form;
		User user = AdminViewUtils.getCurrentUser(request);
		long reportId = reportTemplateForm.getReportId();
		// The report is reopened from the form's id. The template is applied to it before
		// activateReport receives it.
		SurveyDocument report = ReportManager.openReport(user, reportId, 0);
		applyTemplate(request, reportTemplateForm, report);
		ReportManager.activateReport(user, report);
		AppLog.info(buildUserLabel(user) + StringTable.get(469611) + report.getHeader()
				+ StringTable.get(402707) + reportId + StringTable.get(359170) + reportTemplateForm.getSurveyName()
				+ StringTable.get(402707) + reportTemplateForm.getSurveyId() + StringTable.get(387539));

		// Two name/value pairs for the redirect URL; the second carries the saved report's id.
		String [][]params = {
				{ StringTable.get(256486), StringTable.get(407257) },
				{ StringTable.get(407268), "" + reportId } };
		return createSuccessRedirect(mapping, request,  Util.createUrl(mapping, StringTable.get(407247), params));
	}

	private void applyTemplate( HttpServletRequest request,
			                    ReportLookAndFeelForm reportTemplateForm,
			                    SurveyDocument report) {
		// A missing request parameter yields an empty name, which is still handed to createEntry
		// with kind 1.
		String name = Util.getRequestStringValue(request, StringTable.get(420073), "");
		report.setTemplate(TemplateRegistry.getInstance().createEntry(name, 1));
	}

	private void append(ReportLookAndFeelForm form, User user,  SurveyDocument report) {
		TemplateRegistry registry = TemplateRegistry.getInstance();
		// With no attributes on the report the form falls back to a fixed default template name.
		// Otherwise the name is extracted from the attributes' key.
		if(report.getAttributes()==null){
			form.setTemplate(StringTable.get(404334));
		} else {
			form.setTemplate(registry.extractName(report.getAttributes().getKey()));
		}
		// The choice list comes from the registry cache for this user and kind 1, the same kind
		// applyTemplate passes when creating an entry.
		form.setReportTemplates(registry.getCache(user, 1).getTemplates(user));
	}

	@Override
	protected void populateSuperForm(
			ActionMapping mapping,
			AdminActionForm form,
			HttpServletRequest request,
			HttpServletResponse response,
			int mode) throws Exception {
		ReportLookAndFeelForm reportTemplateForm = (ReportLookAndFeelForm) form;
		long surveyId = reportTemplateForm.getSurveyId();
		long reportId = reportTemplateForm.getReportId();
		loadObjectNavigation(mapping, form, request, surveyId);
		loadBreadcrumbs(mapping, form, request, reportId, 8 );
		// Only mode -1 adds page actions and a header. Any other mode leaves just the navigation
		// and breadcrumbs loaded above.
		switch(mode){
		case -1:{
			// The page actions get both the survey id and the report id as parameters.
			String [][]options = { { StringTable.get(-23318), surveyId + "" }, { StringTable.get(407268), reportId + "" } };
			loadPageActions( mapping, form, request, StringTable.get(469568), options);
			setPageHeader(form, StringTable.get(429123), StringTable.get(469586), reportTemplateForm.getResourceName());
		}
		}
	}
}
