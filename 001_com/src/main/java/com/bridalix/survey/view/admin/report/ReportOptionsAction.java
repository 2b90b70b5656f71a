/*
 * Lets an administrator view and save a report's options: the recalculation period, the cache
 * flag, a two-valued security status, inclusion of incomplete responses, drilldowns and a
 * description. execute gates every request by license, feature, report permission and survey
 * access, and stores the report and survey ids and names in the form. viewEditOptions copies the
 * report's stored values into the form through append. saveOptions copies them back through
 * applyOptions, which mirrors append field for field, then activates the report and redirects.
 * Both handlers reopen the report from the reportId that execute set in the form.
 */
package com.bridalix.survey.view.admin.report;

import app.report.ReportManager;
import app.report.SurveyDocument;
import strings.StringTable;

import com.bridalix.survey.business.AccessControl;
import com.bridalix.survey.business.LookupCache;
import com.bridalix.survey.business.SurveyManager;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.User;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.admin.AdminActionForm;
import com.bridalix.survey.view.admin.AdminDispatchAction;
import com.bridalix.survey.view.admin.AdminViewUtils;
import com.bridalix.survey.view.util.Util;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Controller handler of request for edit report options.
 *
 */
public class ReportOptionsAction extends AdminDispatchAction {

    private static final String OPTIONS_ACTION_NAME = "reportOptions";

    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws Exception {
    	ReportOptionsForm reportForm = (ReportOptionsForm) form;
    	User user = AdminViewUtils.getCurrentUser(request);
		if (!SystemGlobals.hasLicenseLevel(1)) {
			return forwardAlternate(mapping, request, response, (AdminActionForm) form);
        }
		if (!AccessControl.hasFeatureAccess(user, 11)) {
			AppLog.info(buildUserLabel(user) + StringTable.get(467743));
			return forwardTertiary(mapping, request, response, (AdminActionForm) form);
		}
		// The request parameter is used first, with the form's reportId as fallback. The survey id
		// is then read from the opened report, never from the request.
		long reportId = Util.getRequestLongValue(request, StringTable.get(407268), reportForm.getReportId());
		SurveyDocument report = ReportManager.openReport(user, reportId, 0);
		long surveyId = report.getDefinitionId();
		String surveyName = LookupCache.lookup(3, surveyId);
		String reportName = LookupCache.lookup(4, reportId);

		// A report permission of level 2 is needed. Refusals are logged with both names and ids
		// and sent to the tertiary forward.
		if (!checkPermission(user, reportId, surveyId, 2)) {
			AppLog.info(buildUserLabel(user) + StringTable.get(467788) + reportName
                    + StringTable.get(402707) + reportId + StringTable.get(359170) + surveyName + StringTable.get(402707) + surveyId + StringTable.get(387539));
			return forwardTertiary(mapping, request, response, reportForm);
		}
		// Denied access to the owning survey is logged with its own message and goes to the
		// primary forward.
		if(AdminViewUtils.isAccessDenied(user, SurveyManager.getSurvey(user, surveyId))){
			AppLog.info(buildUserLabel(user) + StringTable.get(469489) + reportName
                    + StringTable.get(402707) + reportId+ StringTable.get(359170) + surveyName + StringTable.get(402707) + surveyId + StringTable.get(387539));
			return forwardPrimary(mapping, request, response, reportForm);
		}
		reportForm.setReportId(reportId);
		// Both reportName and resourceName receive the looked-up name: the handlers' log lines
		// read the first, the page header the second.
		reportForm.setReportName(reportName);
		reportForm.setResourceName(reportName);
		reportForm.setSurveyId(surveyId);
		reportForm.setSurveyName(surveyName);
        return super.execute(mapping, form, request, response);
    }

	public ActionForward viewEditOptions(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		ReportOptionsForm reportForm = (ReportOptionsForm) form;
		User user = AdminViewUtils.getCurrentUser(request);
		long reportId = reportForm.getReportId();
		SurveyDocument report = ReportManager.openReport(user, reportId, 0);
		// append fills the editable fields from the report before the page is built.
		append(reportForm, user, report);
		AppLog.info(buildUserLabel(user) + StringTable.get(469444) + reportForm.getReportName()
				+ StringTable.get(402707) + reportForm.getReportId() + StringTable.get(359170) + reportForm.getSurveyName()
				+ StringTable.get(359162) + reportForm.getSurveyId() + StringTable.get(336143));
        // Mode -1 adds the page actions and header after navigation and breadcrumbs.
        populateSuperForm(mapping, reportForm, request, response, -1);
		return forwardTo(mapping, request, StringTable.get(469303));
	}

	public ActionForward saveOptions(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		ReportOptionsForm reportForm = (ReportOptionsForm) form;
		User user = AdminViewUtils.getCurrentUser(request);
		long reportId = reportForm.getReportId();
		SurveyDocument report = ReportManager.openReport(user, reportId, 0);
		// The form values overwrite the freshly opened report's settings before activateReport is
		// given the report.
		applyOptions(reportForm, report);
		ReportManager.activateReport(user, report);
		AppLog.info(buildUserLabel(user) + StringTable.get(469408) + report.getHeader() + StringTable.get(402707) + reportId
				+ StringTable.get(359170) + reportForm.getSurveyName() + StringTable.get(402707) + reportForm.getSurveyId()
				+ StringTable.get(387539));
		String [][]params = { { StringTable.get(256486), StringTable.get(407257) }, { StringTable.get(407268), ""+reportId } };
		return createSuccessRedirect(mapping, request,  Util.createUrl(mapping, StringTable.get(407247), params));
	}

    private void applyOptions(ReportOptionsForm reportForm, SurveyDocument report) {
		report.setActive(reportForm.getCacheOn());
		// A zero or negative period falls back to 5: 0 becomes 5 and -3 becomes 5, while 10 is
		// kept.
		long d =   reportForm.getRecalculatingPeriode();
		if(d<=0) {
			d=5;
		}
		// The period is stored through setVersion, and append reads it back through getVersion.
		report.setVersion(d);
		// The flag is true only when the form's status matches the table string that append writes
		// for a true flag, which keeps the two in step.
		report.setDecimal(Utilities.matches(StringTable.get(469296), reportForm.getSecurityStatus()));
		report.setRequired(reportForm.getIncludeIncomplete());
		// Drilldowns are kept only at license level 1; without it they are always saved as off.
		// Unlike append, feature 64 is not consulted here.
		if ( SystemGlobals.hasLicenseLevel(1) ) {
			report.setPublished(reportForm.getEnableDrilldowns());
		} else {
			report.setPublished(false);
		}
		report.setTitle(reportForm.getDescription());
    }

    private void append(ReportOptionsForm reportForm, User s, SurveyDocument r) {
        // Each setter reads back the report field that applyOptions writes. A view followed by an
        // unchanged save therefore keeps the stored values, apart from a period of zero or less,
        // which the save turns into 5.
        reportForm.setRecalculatingPeriode(r.getVersion());
        reportForm.setCacheOn(r.getActive());
		// A true flag becomes one table string and false another; applyOptions tests for the
		// first.
		reportForm.setSecurityStatus(r.getDecimal()?StringTable.get(469296):StringTable.get(469375));
		reportForm.setIncludeIncomplete(r.getRequired());
		reportForm.setDescription(r.getTitle());

		boolean hasSubscription =  SystemGlobals.hasLicenseLevel(1);
		boolean canUse = AccessControl.hasFeatureAccess(s, 64);
		// Drilldowns show the stored value only when both license level 1 and feature 64 allow it.
		// Otherwise they show as off, and an explanation is built with the translation for the
		// form's user language.
		if ( hasSubscription && canUse ) {
			reportForm.setEnableDrilldowns(r.getPublished());
		} else {
			reportForm.setEnableDrilldowns(false);
        	 StringBuffer b = new StringBuffer();
             b.append(StringTable.get(336141) + Utilities.translate(StringTable.get(469383), reportForm.getUserLanguage()) + StringTable.get(336143) );
        	 reportForm.setDrilldownDisabledText(b.toString());

		}

	}
    /* (non-Javadoc)
	 * @see com.bridalix.survey.view.admin.AdminDispatchAction#populateSuperForm(org.apache.struts.action.ActionMapping, com.bridalix.survey.view.admin.AdminActionForm, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse, int)
	 */
	@Override
	protected void populateSuperForm(
			ActionMapping mapping,
			AdminActionForm form,
			HttpServletRequest request,
			HttpServletResponse response,
			int mode) throws Exception {
		ReportOptionsForm reportForm = (ReportOptionsForm) form;
		long surveyId = reportForm.getSurveyId();
		long reportId = reportForm.getReportId();
		loadObjectNavigation(mapping, form, request, surveyId);
		loadBreadcrumbs(mapping, form, request, reportId, 8 );
		switch(mode){
		case -1:{
        	// Only the report id is passed to the page actions, unlike the look-and-feel page,
        	// which also passes the survey id.
        	String [][]options = { { StringTable.get(407268), reportId + "" } };
        	loadPageActions(mapping, form, request, StringTable.get(469303), options);
            setPageHeader(form,StringTable.get(469317), StringTable.get(469354), reportForm.getResourceName());
    	}
		}
	}
}
