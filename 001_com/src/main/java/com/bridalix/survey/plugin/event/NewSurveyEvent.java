package com.bridalix.survey.plugin.event;

import com.bridalix.survey.plugin.IPBComponent;

public class NewSurveyEvent extends AdminEvent {
	
	/**
	 * This is the id of the created survey. The inherited getUserId is the user who created it.
	 */
	private long surveyId;
	
	/**
	 * Constructor
	 * @param source the plugin that is the source of the event
	 */
	public NewSurveyEvent(IPBComponent source) {
		super(source);
	}

	/**
	 * sets the surveyId of the newly created survey
	 * @param surveyId the surveyId of the newly created survey
	 */
	public void setSurveyId(long surveyId){
		this.surveyId = surveyId;
	}
	
	/**
	 * gets the surveyId of the newly created survey
	 * @return the surveyId of the newly created survey
	 */
	public long getSurveyId(){
		return this.surveyId;
	}
	
}
