/*
 * Shows the HTML that a report plugin produces for one survey. viewReportPlugin checks that the
 * user can manage the survey, finds the plugin named in the form and confirms it is available for
 * that survey. It then stores the plugin's HTML in the form and forwards to the plugin view.
 * execute is not overridden, so the license and report-permission checks of the other report
 * actions do not run here, and populateSuperForm adds nothing to the page.
 */
package com.bridalix.survey.view.admin.report;

import com.bridalix.survey.business.User;
import com.bridalix.survey.plugin.PluginRegistry;
import com.bridalix.survey.plugin.interfaces.IReport;
import com.bridalix.survey.view.admin.AdminActionForm;
import com.bridalix.survey.view.admin.AdminDispatchAction;
import com.bridalix.survey.view.admin.AdminViewUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import strings.StringTable;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ReportPluginAction extends AdminDispatchAction{

	private static final String PLUGIN_ACTION_NAME = "reportPlugin";


    public ActionForward viewReportPlugin(
			ActionMapping mapping,
			ActionForm form,
			HttpServletRequest request,
			HttpServletResponse response)
						throws Exception{
			ReportPluginForm reportForm = (ReportPluginForm) form;
			User user = AdminViewUtils.getCurrentUser(request);
			long surveyId = reportForm.getSurveyId();
			// The survey id comes straight from the form. Management right level 1 on it is
			// required, and a refusal goes to the tertiary forward.
			if (!canManageObject(user, surveyId, 1)) {
				AppLog.info(buildUserLabel(user)+ StringTable.get(469147) + surveyId + StringTable.get(387539));
                return forwardTertiary(mapping, request, response, reportForm);
			}
			// The form's plugin name selects the registry entry, which is cast to IReport.
			IReport plugin = (IReport)PluginRegistry.findPlugin(reportForm.getPlugin());
			// A plugin that is not available for this survey is logged and refused the same way as
			// a missing right.
			if(!plugin.availableForSurvey(surveyId)){
				AppLog.info(buildUserLabel(user)+ StringTable.get(469147) + surveyId + StringTable.get(469210));
                return forwardTertiary(mapping, request, response, reportForm);
			}
			String rpName = plugin.getReportName(surveyId);
			reportForm.setPluginHtml(plugin.getReportHTML(surveyId));
			AppLog.info(buildUserLabel(user)+ StringTable.get(469238) + rpName + StringTable.get(469265) + surveyId + StringTable.get(387539));
			return forwardTo(mapping, request, StringTable.get(469283));
		}

	@Override
	protected void populateSuperForm(
			ActionMapping mapping,
			AdminActionForm form,
			HttpServletRequest request,
			HttpServletResponse response,
			int mode) throws Exception {


	}

}
