/*
 * Event carrying the id and name of a removed report portal, filled in after construction through
 * plain setters, while the listener is handed to AdminEvent.
 */
package com.bridalix.survey.event.events;

import com.bridalix.survey.event.IEventListener;

/**
 * Sent after a report portal has been deleted: the portal id and name, and the deleting user.
 */
public class ReportPortalDeletedEvent extends AdminEvent {
	/**
	 * Stays 0, and the name stays null, until the setters are called.
	 */
	private long reportPortalId;
	private String reportPortalName;

	public ReportPortalDeletedEvent(IEventListener listener) {
		super(listener);
	}

	public long getReportPortalId() {
		return reportPortalId;
	}

	public void setReportPortalId(long reportPortalId) {
		this.reportPortalId = reportPortalId;
	}

	public String getReportPortalName() {
		return reportPortalName;
	}

	public void setReportPortalName(String reportPortalName) {
		this.reportPortalName = reportPortalName;
	}
}
