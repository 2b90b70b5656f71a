/*
 * Admin event naming a deleted question by survey id and question number, the same pair
 * NewQuestionEvent holds. Both read zero until set.
 */
package com.bridalix.survey.event.events;

import com.bridalix.survey.event.IEventListener;

public class QuestionDeletedEvent extends AdminEvent {
	private long surveyId;
	private int questionNo;
	
	public QuestionDeletedEvent(IEventListener listener) {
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
