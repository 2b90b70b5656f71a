/*
 * Asks whether a business user's survey has hit its report cap, with limit-reached HTML.
 */
package com.bridalix.survey.plugin.interfaces;

public interface ICreateReportLimit {
	public boolean isMaxReportsPerSurveyReached(long businessUserId, long surveyId);
	public String getLimitReachedHTML();
}
