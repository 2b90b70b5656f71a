/*
 * A checked exception, so code running an activity must catch or declare it.
 */
package com.bridalix.survey.business;

/**
 * An activity (a long-running background job) failed; its message is recorded as the activity's
 * error message.
 */
public class ActivityException extends Exception {
	public ActivityException(String message) {
		super(message);
	}
}
