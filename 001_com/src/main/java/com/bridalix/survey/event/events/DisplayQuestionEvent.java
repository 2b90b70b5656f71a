/*
 * Survey-side event pairing a respondent id with a question number. Both start at zero and are
 * filled in through the setters after construction.
 */
package com.bridalix.survey.event.events;

import com.bridalix.survey.event.IEventListener;

public class DisplayQuestionEvent extends SurveyEvent {
	private long respondentId;
	private int questionNo;
	
	public DisplayQuestionEvent(IEventListener listener) {
		super(listener);
	}
	
	public void setRespondentId(long respondentId) {
		this.respondentId = respondentId;
	}
	
	public long getRespondentId() {
		return respondentId;
	}
	
	public void setQuestionNo(int questionNo) {
		this.questionNo = questionNo;
	}
	
	public int getQuestionNo() {
		return questionNo;
	}}
