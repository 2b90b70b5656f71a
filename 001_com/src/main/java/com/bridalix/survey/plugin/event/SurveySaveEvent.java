package com.bridalix.survey.plugin.event;

import com.bridalix.survey.plugin.IPBComponent;

/**
 * Raised when a respondent commits a save. A listener can hand back a message through
 * setSurveyReturnMessage.
 */
public class SurveySaveEvent extends SurveyEvent{
	
	private long respondentId;
	/**
	 * Null until a listener sets it. Readers must handle the case where no message was provided.
	 */
	private String surveyReturnMessage;
	
	/**
	 * Constructor
	 * @param source the plugin that is the source of the event
	 */
	public SurveySaveEvent(IPBComponent source) {
		super(source);
	}

	/**
	 * sets the respondentId of the respondent trying to commit the save
	 * @param respondentId respondentId of the respondent trying to commit the save
	 */
	public void setRespondentId(long respondentId){
		this.respondentId = respondentId;
	}
	
	/**
	 * gets the respondentId of the respondent trying to commit the save
	 * @return the respondentId of the respondent trying to commit the save
	 */
	public long getRespondentId(){
		return this.respondentId;
	}
	
	/**
	 * sets a string message that can be used in the last page shown to the respondent
	 * @param surveyReturnMessage a string message that can be used in the last page shown to the respondent
	 */
	public void setSurveyReturnMessage(String surveyReturnMessage) {
		this.surveyReturnMessage = surveyReturnMessage;
	}
	
	/**
	 * gets a string message that can be used in the last page shown to the respondent
	 * @return a string message that can be used in the last page shown to the respondent
	 */
	public String getSurveyReturnMessage(){
		return this.surveyReturnMessage;
	}
}
