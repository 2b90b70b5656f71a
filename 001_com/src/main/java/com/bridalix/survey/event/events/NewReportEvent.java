/*
 * Admin event describing a newly created report by its id and name and the survey it belongs to.
 * The ids read zero and the name null until set.
 */
package com.bridalix.survey.event.events;

import com.bridalix.survey.event.IEventListener;

public class NewReportEvent extends AdminEvent {
	private long surveyId;
	private long  reportId;
	private String reportName;
	
	public NewReportEvent(IEventListener listener) {
		super(listener);
	}

	public long getReportId() {
		return reportId;
	}

	public void setReportId(long reportId) {
		this.reportId = reportId;
	}

	public String getReportName() {
		return reportName;
	}

	public void setReportName(String reportName) {
		this.reportName = reportName;
	}

	public long getSurveyId() {
		return surveyId;
	}

	public void setSurveyId(long surveyId) {
		this.surveyId = surveyId;
	}
}
