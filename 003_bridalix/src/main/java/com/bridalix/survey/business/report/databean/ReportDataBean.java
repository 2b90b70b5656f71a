/*
 * Holds survey-wide response figures: completed, in-progress and total respondent counts, invitee
 * counts and a response rate. The rate is stored as given, not derived from the counts, so callers
 * must set it to match them. Because every field is primitive, clone yields a fully independent
 * copy.
 */
package com.bridalix.survey.business.report.databean;

public class ReportDataBean implements Cloneable{

	public Object clone() throws CloneNotSupportedException{
		return super.clone();
	}
	
	private long completedRespondentCount;
	private long inProgressRespondentCount;
	private long inviteeCount;
	private long inviteeCountResponded;
	private double responseRate;
	private long totalRespondentCount;

	public long getCompletedRespondentCount() {
		return completedRespondentCount;
	}

	public long getInProgressRespondentCount() {
		return inProgressRespondentCount;
	}

	public long getInviteeCount() {
		return inviteeCount;
	}

	public long getInviteeCountResponded() {
		return inviteeCountResponded;
	}

	public double getResponseRate() {
		return responseRate;
	}

	public long getTotalRespondentCount() {
		return totalRespondentCount;
	}

	public void setCompletedRespondentCount(long l) {
		completedRespondentCount = l;
	}

	public void setInProgressRespondentCount(long l) {
		inProgressRespondentCount = l;
	}

	public void setInviteeCount(long l) {
		inviteeCount = l;
	}

	public void setInviteeCountResponded(long l) {
		inviteeCountResponded = l;
	}

	/**
	 * Any value is accepted; nothing here checks its range.
	 */
	public void setResponseRate(double d) {
		responseRate = d;
	}

	public void setTotalRespondentCount(long l) {
		totalRespondentCount = l;
	}
}
