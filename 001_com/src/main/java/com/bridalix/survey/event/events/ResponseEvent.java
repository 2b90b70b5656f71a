/*
 * Survey-side event pairing a respondent id with a question number, the same fields
 * DisplayQuestionEvent carries. Both read zero until their setters run.
 */
package com.bridalix.survey.event.events;

import com.bridalix.survey.event.IEventListener;

public class ResponseEvent extends SurveyEvent {
	private long respondentId;
	private int questionNo;
	
	public ResponseEvent(IEventListener listener) {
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
	}
}
