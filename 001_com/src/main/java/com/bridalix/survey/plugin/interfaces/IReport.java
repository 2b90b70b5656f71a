package com.bridalix.survey.plugin.interfaces;

/**
 * All three methods work from an id passed in, so one instance can serve many reports.
 */
public interface IReport {
	/**
	 * returns the name of the report
	 * @return the name of the report
	 */
	public String getReportName(long reportId);
	
	/**
	 * returns true if this report is available for the survey
	 * @return true if this report is available for the survey
	 */
	public boolean availableForSurvey(long surveyId);
	
	/**
	 * returns the HTML representation of the report
	 * @return the HTML representation of the report
	 */
	public String getReportHTML(long surveyId);
}
