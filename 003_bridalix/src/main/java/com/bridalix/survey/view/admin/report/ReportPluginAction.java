/*
 * Shows a report produced by a plugin for one survey. viewReportPlugin first checks the user's
 * access to the survey, then looks up the plugin named in the form and asks whether it serves that
 * survey. When both pass, it stores the plugin's HTML in the form and forwards to the plugin page.
 */
package com.bridalix.survey.view.admin.report;

import com.bridalix.survey.business.User2;
import com.bridalix.survey.plugin.PluginManager;
import com.bridalix.survey.plugin.interfaces.IReport;
import com.bridalix.survey.view.admin.ActionUtil;
import com.bridalix.survey.view.admin.AdminActionForm;
import com.bridalix.survey.view.admin.AdminViewDispatchAction;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * This Action class shows reports provided by report plugins.
 * 
 */
public class ReportPluginAction extends AdminViewDispatchAction {

	/** Forward name of the plugin report page. */
	private static final String pluginPage = "reportPlugin";

	public ActionForward viewReportPlugin(ActionMapping mapping,
			ActionForm actionForm, HttpServletRequest request,
			HttpServletResponse response) {
		ReportPluginForm form = (ReportPluginForm) actionForm;
		User2 user = ActionUtil.getUser(request);
		long surveyId = form.getSurveyId();

		// Check access rights.
		if (!hasSurveyAccess(user, surveyId, 1)) {
			log.info(getLogStartText(user)
					+ "does not have permission to view plugin report for survey (id "
					+ surveyId + ").");
			return prepareNoAccessPage(mapping, request, response,
					(AdminActionForm) actionForm);
		}

		// The survey permission and the plugin's own availability must both pass; each failure
		// logs a different reason but returns the same no-access page.
		IReport plugin = (IReport) PluginManager.getPlugin(form.getPlugin());
		if (!plugin.availableForSurvey(surveyId)) {
			log.info(getLogStartText(user)
					+ "does not have permission to view plugin report for survey (id "
					+ surveyId + "): not available for survey");
			return prepareNoAccessPage(mapping, request, response,
					(AdminActionForm) actionForm);
		}

		String pluginName = plugin.getReportName(surveyId);
		// The report name is read only for the log line; the HTML is the only plugin output kept
		// in the form.
		form.setPluginHtml(plugin.getReportHTML(surveyId));

		log.info(getLogStartText(user)
				+ "is viewing plugin report '" + pluginName
				+ "' for survey (id " + surveyId + ").");

		return prepareForward(mapping, request, pluginPage);
	}

	/**
	 * Left empty, and viewReportPlugin does not call it, so this action sets no crumbs, menu or
	 * title.
	 */
	@Override
	protected void populateSuperForm(ActionMapping mapping,
			AdminActionForm actionForm, HttpServletRequest request,
			HttpServletResponse response, int action) {

	}
}
