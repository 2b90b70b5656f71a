/*
 * Holds the state of the report template page: the report and survey ids and the survey name that
 * the action's execute fills in, the currently selected template name, and the list of templates
 * that the action's append loads from the registry for the user to choose from.
 */
package com.bridalix.survey.view.admin.report;

import com.bridalix.survey.view.admin.AdminActionForm;

import java.util.ArrayList;

public class ReportLookAndFeelForm extends AdminActionForm {
	private long surveyId;
	private long reportId;
	private String surveyName;
	private String reportName;
	private ArrayList reportTemplates;
	private String template;


	public String getTemplate() {
		return template;
	}

	public void setTemplate(String string) {
		template = string;
	}

	public long getReportId() {
		return reportId;
	}

	public long getSurveyId() {
		return surveyId;
	}

	public void setReportId(long l) {
		reportId = l;
	}

	public void setSurveyId(long l) {
		surveyId = l;
	}

	public ArrayList getReportTemplates() {
		return reportTemplates;
	}

	public void setReportTemplates(ArrayList list) {
		reportTemplates = list;
	}

	public String getSurveyName() {
		return surveyName;
	}

	public void setSurveyName(String string) {
		surveyName = string;
	}

	public String getReportName() {
		return reportName;
	}

	public void setReportName(String string) {
		reportName = string;
	}

}
