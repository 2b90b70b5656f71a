/*
 * Adds to SurveyException only an int status with its accessors; level and message are held by the
 * superclass.
 */
package com.bridalix.survey.persistence;

import java.sql.Statement;

import com.bridalix.survey.exception.SurveyException;

/**
 * A failure in the persistence layer. The int form sets the level (SurveyException.FATAL, ERROR or
 * WARNING, "code" in the callers' comments); the statement forms always use ERROR. The status is a
 * separate number a caller may set (status 1: the object was not found).
 */
public class PersistenceException extends SurveyException {
	/**
	 * Stays 0 unless setStatus is called.
	 */
	private int status;

	public PersistenceException(int level, String message) {
		super(message);
		setLevel(level);
	}

	/**
	 * The message key and the log message both go to the superclass.
	 */
	public PersistenceException(int level, String messageKey, String logMessage) {
		super(messageKey, logMessage);
		setLevel(level);
	}

	/**
	 * The statement is accepted but not included; only the message reaches SurveyException.
	 */
	public PersistenceException(String message, Statement stmt) {
		super(message);
	}

	/**
	 * Each non-null statement is added to the message on its own line.
	 */
	public PersistenceException(String message, Statement stmt1, Statement stmt2) {
		// Example: message "x" with stmt1 null and stmt2 s gives "x\n" followed by s.toString().
		super(message + (stmt1 != null ? "\n" + stmt1 : "") + (stmt2 != null ? "\n" + stmt2 : ""));
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
}
