package com.bridalix.survey.plugin.event;

import com.bridalix.survey.plugin.IPBComponent;

/**
 * Raised for a single question shown to a respondent. Both ids default to 0 until set, and 0
 * cannot be told apart from a real value.
 */
public class DisplayQuestionEvent extends SurveyEvent{
		
	private long respondentId;
	private int questionNo;
	
	/**
	 * Constructor
	 * @param source the plugin that is the source of the event
	 */
	public DisplayQuestionEvent(IPBComponent source) {
		super(source);
	}
	
	/**
	 * sets the id of the respondent
	 * @param respondentId id of the respondent
	 */
	public void setRespondentId(long respondentId){
		this.respondentId = respondentId;
	}
	
	/**
	 * gets the id of the respondent
	 * @return the id of the respondent
	 */
	public long getRespondentId(){
		return this.respondentId;
	}
	
	/**
	 * sets the number of the question
	 * @param questionNo number of the question
	 */
	public void setQuestionNo(int questionNo){
		this.questionNo = questionNo;
	}
	
	/**
	 * gets the number of the question
	 * @return the number of the question
	 */
	public int getQuestionNo(){
		return this.questionNo;
	}
}
