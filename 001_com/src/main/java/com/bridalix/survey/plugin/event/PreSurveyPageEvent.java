package com.bridalix.survey.plugin.event;

import com.bridalix.survey.plugin.IPBComponent;

import java.util.HashMap;

/**
 * This event is generated before a survey page is shown.
 */
public class PreSurveyPageEvent extends SurveyEvent{
	
	/**
	 * Holds the caller's map itself, not a copy. Changes a listener makes are seen by whoever set
	 * it. The map is null until set.
	 */
	private HashMap resources;
	/**
	 * Stays 0 until setRespondentId is called.
	 */
	private long respondentId;
	
	/**
	 * Constructor
	 * @param source the plugin that is the source of the event
	 */
	public PreSurveyPageEvent(IPBComponent source) {
		super(source);
	}
	
	/**
	 * sets the resources (Hashmap of resources) used for the survey page
	 * @param resources a Hashmap holding the resources used for the survey page
	 */
	public void setResources(HashMap resources){
		this.resources = resources;
	}
	
	/**
	 * gets the resources (Hashmap of resources) used for the survey page
	 * @return a Hashmap holding the resources used for the survey page
	 */
	public HashMap getResources(){
		return this.resources;
	}
	
	public void setRespondentId( long respondentId) {
	    this.respondentId = respondentId;
	}
	
	public long getRespondentId() {
	    return respondentId;
	}
}
