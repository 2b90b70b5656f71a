/*
 * Admin event naming a new question by survey id and question number. Both are zero until their
 * setters run after construction.
 */
package com.bridalix.survey.event.events;

import com.bridalix.survey.event.IEventListener;

public class NewQuestionEvent extends AdminEvent {
	private long surveyId;
	private int questionNo;
	
	public NewQuestionEvent(IEventListener listener) {
		super(listener);
	}

	public int getQuestionNo() {
		return questionNo;
	}

	public void setQuestionNo(int questionNo) {
		this.questionNo = questionNo;
	}

	public long getSurveyId() {
		return surveyId;
	}

	public void setSurveyId(long surveyId) {
		this.surveyId = surveyId;
	}
}
