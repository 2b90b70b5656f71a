/*
 * Holds the look-and-feel screen's state between the action's checks and its view and save steps.
 * ReportLookAndFeelAction writes the ids and names in execute and the chosen template name and the
 * selectable templates in loadLookAndFeel, then reads the ids back when saving.
 */
package com.bridalix.survey.view.admin.report;

import com.bridalix.survey.view.admin.AdminActionForm;

import java.util.ArrayList;

/**
 * Form for report look and feel editing.
 * 
 */
public class ReportLookAndFeelForm extends AdminActionForm {

	// Page template.
	private String template;

	// The id of the survey this report belongs to.
	private long surveyId;
	private long reportId;
	private String surveyName;
	private String reportName;
	
	/**
	 * Raw list filled by loadLookAndFeel from the template set available to the current user; its
	 * element type is whatever that set returns.
	 */
	private ArrayList reportTemplates;

	public String getTemplate() {
		return template;
	}

	public void setTemplate(String template) {
		this.template = template;
	}

	public long getReportId() {
		return reportId;
	}

	public long getSurveyId() {
		return surveyId;
	}

	public void setReportId(long reportId) {
		this.reportId = reportId;
	}

	public void setSurveyId(long surveyId) {
		this.surveyId = surveyId;
	}

	public ArrayList getReportTemplates() {
		return reportTemplates;
	}

	public void setReportTemplates(ArrayList reportTemplates) {
		this.reportTemplates = reportTemplates;
	}

	public String getSurveyName() {
		return surveyName;
	}

	public void setSurveyName(String surveyName) {
		this.surveyName = surveyName;
	}

	public String getReportName() {
		return reportName;
	}

	public void setReportName(String reportName) {
		this.reportName = reportName;
	}

}
