package com.bridalix.survey.plugin.interfaces;

/**
 * Every method is keyed by report id. The element methods also take an element id, and the HTML
 * method takes a question number and survey.
 */
public interface IReportElement {
	/**
	 * returns a constant to know which kind of element this is
	 * @return a constant to know which kind of element this is
	 */
	public String getElementType(long reportId, long elementId);
	
	/**
	 * returns true if this element is available for the report
	 * @return true if this element is available for the report
	 */
	public boolean availableForReport(long reportId, long elementId);
	
	/**
	 * returns the HTML representation of the question in the report
	 * @return the HTML representation of the question in the report
	 */
	public String getQuestionReportHTML(long reportId, int questionNo, long surveyId);
}
