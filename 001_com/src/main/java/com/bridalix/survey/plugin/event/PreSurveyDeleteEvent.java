package com.bridalix.survey.plugin.event;

import com.bridalix.survey.plugin.IPBComponent;

/**
 * Raised before a survey is deleted. Unlike NonVetoable events it keeps the inherited veto().
 */
public class PreSurveyDeleteEvent extends AdminEvent {

	private long surveyId;
	
	/**
	 * Constructor
	 * @param source the plugin that is the source of the event
	 */
	public PreSurveyDeleteEvent(IPBComponent source) {
		super(source);
	}
	
	/**
	 * sets the surveyId of the survey that will be deleted
	 * @param surveyId the surveyId of the survey that will be deleted
	 */
	public void setSurveyId(long surveyId){
		this.surveyId = surveyId;
	}
	
	/**
	 * gets the surveyId of the survey that will be deleted
	 * @return the surveyId of the survey that will be deleted
	 */
	public long getSurveyId(){
		return this.surveyId;
	}

}
