/*
 * Names the keys for survey properties and statuses, such as sender details, start and stop dates,
 * deletion details and display settings. Keys are matched as exact strings.
 */
package com.bridalix.survey.constants;

public class SurveyPropertyKeys {
	// Other statuses and property keys
	public static final String BRANCH_OUT_OF_DATE = "branchOutOfDate";
	public static final String FROM_EMAIL_NAME = "fromEmailName";
	public static final String FROM_EMAIL_ADDRESS = "fromEmailAddress";
	/**
	 * Several keys here contain spaces, and NEW_SURVEY is capitalized text, so callers must use
	 * these constants exactly as written rather than a camel-case form.
	 */
	public static final String STOP_DATE = "stop date";
	public static final String START_DATE = "start date";
	public static final String LAST_RESPOND_DELETE = "lastRespondDelete";
	public static final String DELETION_TYPE = "deletionType";
	public static final String ORIGINAL_SURVEY_ID = "originalSurveyId";
	public static final String DELETED_DATE = "deletedDate";
	public static final String DELETED_BY = "deletedBy";
	public static final String WINDOW_TITLE = "windowTitle";
	public static final String PANEL_SIGN_UP = "panelSignUp";
	public static final String NEW_SURVEY = "New survey";
	public static final String PI_EMAIL = "piEmail";
	public static final String PI_KEY = "piKey";
	public static final String SURVEY_HEADING = "survey heading";
	public static final String CUSTOM_FONT = "custom font";
	public static final String CUSTOM_FONT_URL = "custom font url";
	public static final String HIDE_FILTERED_OPTIONS = "hideFilteredOptions";
}
