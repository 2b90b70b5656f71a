/*
 * Admin event naming a deleted branch condition by survey id, question number and condition index,
 * plus its name. Every field stays at zero or null until its setter runs.
 */
package com.bridalix.survey.event.events;

import com.bridalix.survey.event.IEventListener;

public class BranchConditionDeletedEvent extends AdminEvent {
	private long surveyId;
	private int questionNo;
	/**
	 * Index of the condition within its question. No range is checked, so any int is stored as
	 * given.
	 */
	private int conditionIndex;
	private String branchConditionName;
	
	public BranchConditionDeletedEvent(IEventListener listener) {
		super(listener);
	}

	public String getBranchConditionName() {
		return branchConditionName;
	}
	public void setBranchConditionName(String branchConditionName) {
		this.branchConditionName = branchConditionName;
	}
	public int getConditionIndex() {
		return conditionIndex;
	}
	public void setConditionIndex(int conditionIndex) {
		this.conditionIndex = conditionIndex;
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
