package com.bridalix.survey.plugin.interfaces;

/**
 * This interface allows control over the number of allowed surveys per business user.
 * The method isMaxSurveysReached is called to know if the user can create a new survey or not.
 */
public interface ICreateSurveyLimit {
	/**
	 * returns true if the user can't create a survey, false if he can
	 * @return true if user can't create a new survey, false if he can
	 */
	public boolean isMaxSurveysReached(long surveyUserId, long userId);
	
	/**
	 * The markup to show once isMaxSurveysReached has returned true. It is returned as HTML, not
	 * plain text.
	 */
	public String getLimitReachedHTML();
}
