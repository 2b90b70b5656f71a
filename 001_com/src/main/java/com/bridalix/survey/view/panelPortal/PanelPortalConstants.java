/*
 * Shared string constants for the panel portal: request parameter names, values of the action
 * parameter, the servlet path and forward name, a session attribute name, and the names of the
 * message collections. Values here are compared with request text or used as keys, so changing one
 * changes which requests or stored entries match it.
 */
package com.bridalix.survey.view.panelPortal;

import strings.StringTable;

public class PanelPortalConstants 
{
	public static final String PARAM_NAME_PANEL_ID = "panelId";
    public static final String PARAM_NAME_ACTION = "action";
	public static final String PARAM_NAME_UNVERIFIED_PANELIST_ID = "upid";
	public static final String PARAM_NAME_UNVERIFIED_PANELIST_EMAIL = "email";
	public static final String PARAM_NAME_REGISTRATION_KEY = "key";
	public static final String PARAM_NAME_EMAIL_CHANGE_KEY = "ekey";
	public static final String PARAM_NAME_PANELIST_ID = "pid";
	public static final String PARAM_NAME_PANELIST_NEW_EMAIL = "newEmail";
	public static final String PARAM_NAME_LOGIN = "login";
	public static final String PARAM_VALUE_VIEW_INFO = "viewInfo";
	public static final String PARAM_VALUE_VIEW_CONFIRM = "viewConfirm";
	public static final String PARAM_VALUE_VIEW_NEW_PANELIST = "viewNewPanelist";
	public static final String PARAM_VALUE_PANEL_PORTAL_LOGOUT = "logoutPanelist";
	public static final String PARAM_VALUE_VIEW_PANELIST_PORTAL = "viewPanelistPortal";
    public static final String PARAM_VALUE_VIEW_PANELIST_LIST = "viewPanelistList";
	public static final String PARAM_VALUE_VIEW_PANELIST_PROFILE = "viewEditProfile";
	public static final String PARAM_VALUE_VIEW_PANEL_PORTAL_LOGIN = "viewLogin";
	public static final String PARAM_VALUE_PANEL_PORTAL_LOGIN = "loginPanelist";
	public static final String PARAM_VALUE_CONFIRM_PANELIST = "confirmPanelist";
	public static final String PARAM_VALUE_NEW_PANELIST = "newPanelist";
	public static final String PARAM_VALUE_CONFIRM_EMAIL_CHANGE = "confirmEmailChange";
	/**
	 * Has the same text as PARAM_VALUE_VIEW_PANELIST_PORTAL, so the two constants cannot be told
	 * apart in comparisons.
	 */
	public static final String PARAM_VALUE_VIEW_PANEL_PORTAL = "viewPanelistPortal";
	public static final String PARAM_VALUE_VIEW_EDIT_ACCOUNT_SETTINGS = "viewEditAccountSettings";
	/**
	 * Typed Object and read from StringTable when the class initializes, so comparing it with a
	 * String must use equals, not ==.
	 */
	public static final Object PARAM_VALUE_GET_SIGN_UP_SURVEY_ID = StringTable.getString(480225);
	public static final String PANEL_PORTAL_DO = "panelPortal_do";
	public static final String PANEL_PORTAL_SERVLET_PATH = "/panelPortal.do";
	public static final String SESSION_ATTRIBUTE_PANELIST_ID = "panelistId";
	/**
	 * Names for three separate message collections, one each for errors, information and warnings.
	 */
	public static final String MESSAGES_USER_ERROR = "userErrors";
	public static final String MESSAGES_USER_INFO = "userMessages";
	public static final String MESSAGES_USER_WARNING = "userWarnings";
    public static final String PARAM_VALUE_VIEW_FORGOT_PASSWORD = "viewForgotPassword";
    public static final String PARAM_VALUE_SEND_PASSWORD = "sendPassword";
    public static final String PARAM_VALUE_UNSUBSCRIBE = "unsubscribePanelist";
	public static final String PARAM_DELETE_PROFILE = "deleteProfile";
	public static final String PARAM_CONFIRM_MESSAGE_KEY = "confirmMessageKey";
	public static final String PARAM_CONFIRM_BUTTON_OK = "confirmOkOn";
	/**
	 * Like PARAM_VALUE_GET_SIGN_UP_SURVEY_ID, an Object whose text comes from StringTable.
	 */
	public static final Object PARAM_VALUE_PREVIEW_PROFILE_FORM = StringTable.getString(480244);
}
