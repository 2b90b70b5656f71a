/*
 * Its one method returns nothing, so a provider works by changing the given Survey in place.
 */
package com.bridalix.survey.plugin.interfaces;

import com.bridalix.survey.plugin.api.Survey;

/**
 * Sets default values on a newly created survey. SurveyManager2 hands each such plugin the new
 * survey (Corporate edition only).
 */
public interface ISurveyDefaultValuesProvider {
	public void setDefaultValues(Survey survey);
}
