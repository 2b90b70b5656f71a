/*
 * A plain mutable holder with no checks: a new instance has null strings and 0 percent, and
 * nothing keeps status, message and file consistent.
 */
package com.bridalix.survey.business;

/**
 * A snapshot of an activity's progress: its status (for example RUNNING, STOPPED, ERROR), the
 * error message and detail, the percentage done and the result file once done.
 */
public class ActivityStatus {
	private String status;

	private String message;

	private String messageDetail;

	/**
	 * Not range-checked; any int is stored as given.
	 */
	private int percentComplete;

	private String file;

	public String getStatus() { return status; }

	public void setStatus(String status) { this.status = status; }

	public String getMessage() { return message; }

	public void setMessage(String message) { this.message = message; }

	public String getMessageDetail() { return messageDetail; }

	public void setMessageDetail(String messageDetail) { this.messageDetail = messageDetail; }

	public int getPercentComplete() { return percentComplete; }

	public void setPercentComplete(int percentComplete) { this.percentComplete = percentComplete; }

	public String getFile() { return file; }

	public void setFile(String file) { this.file = file; }
}
