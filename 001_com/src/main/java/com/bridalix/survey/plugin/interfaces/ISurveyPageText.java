package com.bridalix.survey.plugin.interfaces;

/**
 * Adds text to a survey page. The page is named by the number of its first question.
 */
public interface ISurveyPageText {
	/**
	 * returns the text to show on the page, or null or an empty string for none
	 */
	public String getPageText(long surveyId, int questionNo, long respondentId);
}
