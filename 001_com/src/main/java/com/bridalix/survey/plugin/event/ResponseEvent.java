package com.bridalix.survey.plugin.event;

import com.bridalix.survey.plugin.IPBComponent;

/**
 * Raised for one answered question. Survey, respondent and question number are set separately, and
 * each stays 0 until its setter runs.
 */
public class ResponseEvent extends SurveyEvent{
	
	private long respondentId;
	/**
	 * This is an int question number, not a long question id like those used in IPluginValidator.
	 */
	private int questionNo;
	
	/**
	 * Constructor
	 * @param source the plugin that is the source of the event
	 */
	public ResponseEvent(IPBComponent source) {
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
	
	/**
	 * sets the number of the question that the respondent answered
	 * @param questionNo number of the question that the respondent answered
	 */
	public void setQuestionNo(int questionNo){
		this.questionNo = questionNo;
	}
	
	/**
	 * gets the number of the question that the respondent answered
	 * @return the number of the question that the respondent answered
	 */
	public int getQuestionNo(){
		return this.questionNo;
	}
}
