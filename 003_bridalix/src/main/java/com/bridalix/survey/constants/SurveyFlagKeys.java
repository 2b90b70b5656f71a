/*
 * Names the keys under which survey options and flags are stored, plus the on and off values those
 * flags take.
 */
package com.bridalix.survey.constants;

public class SurveyFlagKeys {
	// Common values
	public static final String ON = "on";
	// Options/flags
	public static final String CONFIRM_PAGE = "confirmPage";
	public static final String CONFIRM_BOX_EMBEDDED = "confirmBoxEmbedded";
	/**
	 * OFF is a flag value paired with ON, not a key name, even though it sits among the keys.
	 */
	public static final String OFF = "off";
	public static final String NON_REMOVABLE = "nonRemovable";
	public static final String WARNING_POPUP = "warningPopup";
	public static final String INFO_POPUP = "infoPopup";
	public static final String INFO_CHANGES_SAVED = "infoChangesSaved";
	public static final String TIMEZONE = "timezone";
	public static final String MAX_RESPONSES = "maxResponses";
	public static final String MAX_SURVEYS_PER_MONTH = "maxSurveysPerMonth";
	public static final String PASSWORD_LAST_UPDATED = "passwordLastUpdated";
	public static final String PASSWORD_HISTORY = "passwordHistory";
}
