/*
 * Carries a new branch's survey id, branch id and name through the AdminEvent base. The sender
 * creates the event with just the listener and then sets each value.
 */
package com.bridalix.survey.event.events;

import com.bridalix.survey.event.IEventListener;

/**
 * Admin event naming the added branch by survey id, branch id and name. Unset fields stay zero or
 * null.
 */
public class NewBranchEvent extends AdminEvent {
	private long surveyId;
	private long branchId;
	private String branchName;

	/**
	 * The listener goes to AdminEvent; the three fields keep their defaults until their setters
	 * run.
	 */
	public NewBranchEvent(IEventListener listener) {
		super(listener);
	}

	public long getSurveyId() {
		return surveyId;
	}
	public void setSurveyId(long surveyId) {
		this.surveyId = surveyId;
	}
	public long getBranchId() {
		return branchId;
	}
	public void setBranchId(long branchId) {
		this.branchId = branchId;
	}
	public String getBranchName() {
		return branchName;
	}
	public void setBranchName(String branchName) {
		this.branchName = branchName;
	}
}
