package com.bridalix.survey.plugin.interfaces;

/**
 * Checked per survey by appId. The blocked message takes no id, so one instance gives the same
 * message for every survey.
 */
public interface ISurveyBlock {
	/**
	 * returns true if the survey cannot be accessed, false otherwise
	 * @param appId the id of the survey
	 * @return true if the survey cannot be accessed, false otherwise
	 */
	public boolean isSurveyBlocked(long appId);
	
	/**
	 * returns the messages that should be shown for the survey, it's a format text line.
	 * @return the messages that should be shown for the survey
	 */
	public String getSurveyBlockedMessage();
}
