package com.bridalix.survey.plugin.interfaces;

/**
 * The lock message takes no survey id, so it is the same for every locked survey.
 */
public interface ISurveyLock {
	/**
	 * returns true if the survey is locked or not
	 * @return true if the survey is locked or not
	 */
	public boolean isLocked(long appId);
	
	/**
	 * returns the messages that should be shown for the survey, it's a format text line.
	 * @return the message that should be shown for the survey
	 */
	public String getLockMessage();
}
