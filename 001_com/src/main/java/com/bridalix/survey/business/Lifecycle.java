package com.bridalix.survey.business;

import app.exception.SurveyException;

/**
 * A named component with a start and stop cycle. Only start can fail, with a SurveyException.
 */
public interface Lifecycle
{
	public void start() throws SurveyException;

	public void stop();

	public String getName();
}
