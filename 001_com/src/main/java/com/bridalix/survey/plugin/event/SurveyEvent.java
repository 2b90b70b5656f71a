package com.bridalix.survey.plugin.event;

import com.bridalix.survey.plugin.IPBComponent;

/**
 * Base for respondent-side events. The survey id stays 0 until setSurveyId is called.
 */
public class SurveyEvent extends PluginBusEvent {
	
	private long surveyId;
	
	/**
	 * Constructor
	 * @param source the plugin that is the source of the event
	 */
	public SurveyEvent(IPBComponent source) {
		super(source);
	}
	
	/**
	 * sets the id of the survey
	 * @param surveyId id of the survey
	 */
	public void setSurveyId(long surveyId){
		this.surveyId = surveyId;
	}
	
	/**
	 * gets the id of the survey
	 * @return the id of the survey
	 */
	public long getSurveyId(){
		return this.surveyId;
	}
	
}
