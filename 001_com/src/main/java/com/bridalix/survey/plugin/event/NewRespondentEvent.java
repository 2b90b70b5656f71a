package com.bridalix.survey.plugin.event;

import com.bridalix.survey.plugin.IPBComponent;

/**
 * Survey event that adds the id of the respondent just created. The id stays 0 if setRespondentId
 * is never called.
 */
public class NewRespondentEvent extends SurveyEvent{
	
	private long respondentId;
	
	/**
	 * Constructor
	 * @param source the plugin that is the source of the event
	 */
	public NewRespondentEvent(IPBComponent source) {
		super(source);
	}
	
	/**
	 * sets the id of the respondent that triggered the event
	 * @param respondentId the id of the respondent that triggered the event
	 */
	public void setRespondentId(long respondentId){
		this.respondentId = respondentId;
	}
	
	/**
	 * gets the id of the respondent that triggered the event
	 * @return the id of the respondent that triggered the event
	 */
	public long getRespondentId(){
		return this.respondentId;
	}
}
