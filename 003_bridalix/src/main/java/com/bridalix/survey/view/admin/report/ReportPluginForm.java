/*
 * Carries the plugin name and survey id into ReportPluginAction and the plugin's generated HTML
 * back out to the page.
 */
package com.bridalix.survey.view.admin.report;

import com.bridalix.survey.view.admin.AdminActionForm;

/**
 * Form for viewing plugin reports.
 * 
 */
public class ReportPluginForm extends AdminActionForm {

	private long surveyId;
	private String reportName;
	private String plugin;

	/**
	 * Set by viewReportPlugin from the plugin's getReportHTML output for the form's survey.
	 */
	private String pluginHtml;

	public String getPlugin() {
		return plugin;
	}

	public void setPlugin(String plugin) {
		this.plugin = plugin;
	}

	public String getPluginHtml() {
		return pluginHtml;
	}

	public void setPluginHtml(String pluginHtml) {
		this.pluginHtml = pluginHtml;
	}

	public String getReportName() {
		return reportName;
	}

	public void setReportName(String reportName) {
		this.reportName = reportName;
	}

	public long getSurveyId() {
		return surveyId;
	}

	public void setSurveyId(long surveyId) {
		this.surveyId = surveyId;
	}

}
