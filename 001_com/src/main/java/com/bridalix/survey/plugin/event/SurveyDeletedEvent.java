package com.bridalix.survey.plugin.event;

import com.bridalix.survey.plugin.IPBComponent;

/**
 * This event is generated when a survey has been deleted
 */
public class SurveyDeletedEvent extends AdminEvent{
	
	/**
	 * Declared here because this extends AdminEvent, not SurveyEvent. The inherited user id is the
	 * user who deleted the survey.
	 */
	private long surveyId;
	
	/**
	 * Constructor
	 * @param source the plugin that is the source of the event
	 */
	public SurveyDeletedEvent(IPBComponent source) {
		super(source);
	}

	/**
	 * sets the surveyId of the survey that was deleted
	 * @param surveyId the surveyId of the survey that was deleted
	 */
	public void setSurveyId(long surveyId){
		this.surveyId = surveyId;
	}
	
	/**
	 * gets the surveyId of the survey that was deleted
	 * @return the surveyId of the survey that was deleted
	 */
	public long getSurveyId(){
		return this.surveyId;
	}
}
