package com.bridalix.survey.plugin.event;

import com.bridalix.survey.plugin.IPBComponent;

/**
 * Survey event for a respondent whose stored data was found. The respondent id defaults to 0 until
 * set.
 */
public class RespondentDataFoundEvent extends SurveyEvent {
	
	private long respondentId;
	
	/**
	 * Constructor
	 * @param source the plugin that is the source of the event
	 */
	public RespondentDataFoundEvent(IPBComponent source) {
		super(source);
	}
	
	/**
	 * sets the respondent id
	 * @param respondentId the id of the respondent
	 */
	public void setRespondentId(long respondentId) {
		this.respondentId = respondentId;
	}
	
	/**
	 * gets the respondent id
	 * @return the id of the respondent
	 */
	public long getRespondentId() {
		return this.respondentId;
	}
}
