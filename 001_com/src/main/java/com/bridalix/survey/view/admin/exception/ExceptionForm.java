/*
 * Holds the error page state between ExceptionAction's steps. initError sets the message and stack
 * trace, viewReportError sets the report text, viewConfirm and viewReportError set the action, and
 * reportError reads the message, text and include-log flag.
 */
package com.bridalix.survey.view.admin.exception;

import com.bridalix.survey.view.admin.AdminActionForm;

public class ExceptionForm extends AdminActionForm {

	String displayMessage, stackTrace, action2;
	boolean includeLogSelected;
	String reportErrorMessage;

	public String getAction() {
		return action2;
	}

	public void setAction(String s) {
		action2 = s;
	}

	public String getStackTrace() {
		return stackTrace;
	}

	public void setStackTrace(String s) {
		stackTrace = s;
	}

	public String getDisplayMessage() {
		return displayMessage;
	}

	public void setDisplayMessage(String s) {
		displayMessage = s;
	}

	/**
	 * The get and set pair forms the bean property isIncludeLogSelected, the name that views must
	 * use.
	 */
	public boolean getIsIncludeLogSelected() {
		return includeLogSelected;
	}

	public String getReportErrorMessage() {
		return reportErrorMessage;
	}

	public void setIsIncludeLogSelected(boolean b) {
		includeLogSelected = b;
	}

	public void setReportErrorMessage(String s) {
		reportErrorMessage = s;
	}
}
