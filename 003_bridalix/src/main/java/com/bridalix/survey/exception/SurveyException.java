package com.bridalix.survey.exception;

import com.bridalix.survey.util.UploadTypes;

/**
 * Carries a message key and parameters for the user-facing text, separate from the log message
 * passed to RuntimeException. It is unchecked: the stores throw PersistenceException from methods
 * that declare nothing.
 */
public class SurveyException extends RuntimeException {
	public static final int FATAL = 1;

	public static final int ERROR = 2;

	public static final int WARNING = 3;

	/**
	 * Every constructor leaves the level at ERROR; use setLevel for FATAL or WARNING.
	 */
	protected int level = ERROR;

	protected String loggerName = "global";

	protected String messageKey;

	protected String methodCalls = "";

	protected String[] params;

	public SurveyException(String message) {
		super(message);
	}

	public SurveyException(String messageKey, String logMessage) {
		this(logMessage);
		this.messageKey = messageKey;
	}

	public SurveyException(String messageKey, String logMessage, String[] params) {
		this(logMessage);
		this.messageKey = messageKey;
		this.params = params;
	}

	public String getMessageKey() {
		return messageKey;
	}

	public String getMethodCalls() {
		return methodCalls;
	}

	public String[] getParams() {
		return params;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public String getLoggerName() {
		return loggerName;
	}

	/**
	 * The separator is put before every caller, so after "A" then "B" the trace is SEPARATOR + "A"
	 * + SEPARATOR + "B".
	 */
	public void addMethodCallTrace(String caller) {
		methodCalls += UploadTypes.SEPARATOR + caller;
	}
}
