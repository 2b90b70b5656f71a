/*
 * Carries the survey id and plugin name into ReportPluginAction and carries back, in pluginHtml,
 * the HTML the plugin produced for that survey. reportName is a plain text property.
 */
package com.bridalix.survey.view.admin.report;

import com.bridalix.survey.view.admin.AdminActionForm;

public class ReportPluginForm extends AdminActionForm {

	private long surveyId;
	private String reportName;
	private String plugin;
	private String pluginHtml;

	public String getPlugin() {
		return plugin;
	}

	public String getPluginHtml() {
		return pluginHtml;
	}

	public void setPlugin(String string) {
		plugin = string;
	}

	public void setPluginHtml(String string) {
		pluginHtml = string;
	}

	public String getReportName() {
		return reportName;
	}

	public void setReportName(String string) {
		reportName = string;
	}

	public long getSurveyId() {
		return surveyId;
	}

	public void setSurveyId(long l) {
		surveyId = l;
	}

}
