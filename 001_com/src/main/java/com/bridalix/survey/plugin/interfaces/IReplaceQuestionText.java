/*
 * Rewrites question text using respondent, survey, question number and page ids.
 */
package com.bridalix.survey.plugin.interfaces;

public interface IReplaceQuestionText {
	public String replaceQuestionText(String questionText, long respondentId, long surveyId, int questionNumber, long pageId);
}
