/*
 * Admin event naming a deleted report by id and name along with its survey id, the same three
 * fields as NewReportEvent. The ids default to zero and the name to null.
 */
package com.bridalix.survey.event.events;

import com.bridalix.survey.event.IEventListener;

public class ReportDeletedEvent extends AdminEvent {
	private long surveyId;
	private long  reportId;
	private String reportName;
	
	public ReportDeletedEvent(IEventListener listener) {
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
