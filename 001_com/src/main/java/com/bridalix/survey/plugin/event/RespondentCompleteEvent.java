package com.bridalix.survey.plugin.event;

import com.bridalix.survey.plugin.IPBComponent;

/**
 * Raised when a respondent finishes a survey. The survey id comes from SurveyEvent, and the
 * respondent id defaults to 0.
 */
public class RespondentCompleteEvent extends SurveyEvent {
		
	private long respondentId;
	
	/**
	 * Constructor
	 * @param source the plugin that is the source of the event
	 */
	public RespondentCompleteEvent(IPBComponent source) {
		super(source);
	}
	
	/**
	 * sets the id of the respondent
	 * @param respondentId id of the respondent
	 */
	public void setRespondentId(long respondentId) {
		this.respondentId = respondentId;
	}

	/**
	 * gets the id of the respondent
	 * @return the id of the respondent
	 */
	public long getRespondentId() {
		return this.respondentId;
	}
}
