/*
 * Holds string constants for the admin web layer in three groups: request URLs that begin with a
 * slash, action forward names ending in "_def", and action path names ending in "_do". The class
 * has no methods or state, and callers read the constants directly. Constants marked protected can
 * be read only from this package and from subclasses, while public ones can be read from anywhere.
 */
package com.bridalix.survey.view.admin;

/**
 *	Constant paths and action forward names.
 */

public class AdminPaths
{
	/**
	 * These six URLs all sit under "/admin/" and are protected, so code in other packages must be
	 * a subclass to refer to them.
	 */
	protected static final String LOGIN_URL                  = "/admin/login.do";
	protected static final String EXCEPTION_URL              = "/admin/exception.do";
	protected static final String CONFIRM_URL                = "/admin/confirm.do";
	protected static final String CONTEXT_GUIDE_URL          = "/admin/contextguide.do";
	protected static final String SEND_PASSWORD_URL          = "/admin/sendPassword.do";
	protected static final String CHANGE_PASSWORD_URL        = "/admin/changePassword.do";

	// Default survey view
	public static final String SURVEY_ADMIN_URL             = "/admin/surveyAdmin.do?action=viewSurveyAdmin";
	
	/**
	 * Public, unlike the protected URLs above it, so classes outside this package can also read
	 * it.
	 */
	public static final String TRANSLATE_URL                 = "/admin/translate.do";

	/**
	 * Compare NO_ACCESS_PUBLIC_URL below, which has the same page name but no "/admin" prefix.
	 */
	protected static final String NO_ACCESS_URL              = "/admin/noAccess.do";

	public static final String RESOURCES_URL                = "/admin/resources.do";

	/**
	 * This path is at the root rather than under "/admin/", and it is public.
	 */
	public static final String NO_ACCESS_PUBLIC_URL         = "/noAccess.do";

	/**
	 * Protected and outside "/admin/", unlike REPORT_PORTAL_URL below, which is public.
	 */
	protected static final String REPORT_URL                 = "/rpt.do";

	// Report Portal report view location.
	public static final String REPORT_PORTAL_URL            = "/rptp.do";

	// AJAX
	public static final String AJAX_URL                     = "/admin/ajax.do";

	/**
	 * A root-level path, public so any class can read it.
	 */
	public static final String PAGE_NOT_FOUND_URL           = "/pageNotFound.do";

	// Default respondents view
	public static final String RESPONSES_URL                = "/admin/responses.do";

	// Default system view
	public static final String SYSTEM_URL                   = "/admin/sys.do";

	// Download survey
	public static final String DOWNLOAD_SURVEY_URL          = "/interviewer?action=downloadSurvey";


	// Action forwards.
	public static final String CONFIRM_FORWARD               = "confirm_def";

	/**
	 * Forward names are plain names rather than paths; each one shares the "_def" suffix.
	 */
	public static final String CONFIRM_SIMPLE_FORWARD        = "confirmSimple_def";
	public static final String SURVEY_LOCKED_SIMPLE_FORWARD  = "surveyLockedSimple_def";



	// Action paths.

	// Administrator
	public static final String INDEX_ACTION                  = "index_do";
	/**
	 * Action path names carry no leading slash and use "_do" rather than ".do", so none of them is
	 * itself one of the URLs above.
	 */
	public static final String SUPER_ACTION                  = "super_do";

	public static final String FOLDER_ACTION                 = "folder_do";
	public static final String EXCEPTION_ACTION              = "exception_do";
	public static final String CONFIRM_ACTION                = "confirm_do";
	public static final String COMMENT_ACTION                = "comment_do";
	public static final String SEND_PASSWORD_ACTION          = "sendPassword_do";
	public static final String CHANGE_PASSWORD_ACTION        = "changePassword_do";

	public static final String LOGIN_ACTION                  = "login_do";
	public static final String USER_ADMIN_ACTION             = "userAdmin_do";
	public static final String PERMISSION_ACTION             = "permission_do";
	public static final String CONTEXT_GUIDE_ACTION          = "contextguide_do";
	public static final String SETUP_ACTION                  = "setup_do";
	public static final String USER_ACTION                   = "user_do";
	public static final String PREFERENCES_ACTION            = "preferences_do";

	// Survey
	public static final String SURVEY_ADMIN_ACTION          = "surveyAdmin_do";
	/**
	 * Survey-related action names; like every other constant here they are public static final
	 * Strings.
	 */
	public static final String SURVEY_LOOK_FEEL_ACTION      = "surveyLookFeel_do";
	public static final String SURVEY_TEXTS_ACTION          = "surveyTexts_do";
	public static final String SURVEY_BEHAVIOR_ACTION       = "surveyBehavior_do";
	public static final String SURVEY_SECURITY_ACTION       = "surveySecurity_do";
	public static final String CUSTOM_QUESTION_NUMBERS_ACTION = "customQuestionNumbers_do";
	public static final String USER_GROUP_ACTION            = "userGroup_do";
	public static final String PLUGIN_ACTION                = "plugin_do";
	public static final String PERMISSION_LIST_ACTION       = "permissionList_do";

	/**
	 * Question, resource, dropdown and invitee-list action names follow the same "_do" pattern.
	 */
	public static final String QUESTION_LIST_ACTION         = "questionList_do";
	public static final String QUESTION_ACTION              = "question_do";
	public static final String QUESTION_ESSAY_ACTION        = "questionEssay_do";
	public static final String RESOURCE_ACTION              = "resource_do";
	public static final String DROPDOWN_ACTION              = "dropdown_do";
	public static final String INVITEE_LIST_ACTION          = "inviteeList_do";

	public static final String QUESTION_LIBRARY_ACTION      = "questionLibrary_do";
	public static final String QUESTION_LIBRARY_COPY_ACTION = "questionLibraryCopy_do";
	public static final String HEADER_FOOTER_ACTION         = "headerFooter_do";
	public static final String FILE_ACTION                  = "file_do";
	public static final String LANGUAGE_LIST_ACTION         = "languageList_do";
	public static final String TRANSLATE_ACTION             = "translate_do";
	public static final String BRANCHING_ACTION             = "branching_do";
	public static final String EDIT_SURVEY_TEXT_ACTION      = "editSurveyText_do";
	public static final String DATA_VARIABLES_ACTION        = "dataVariables_do";

	public static final String PREVIEW_ACTION               = "preview_do";

	// Report
	public static final String REPORT_LIST_ACTION           = "reportList_do";
	/**
	 * Report action names; RESPONSES_ACTION belongs to this group, while RESPONSES_URL above is a
	 * path.
	 */
	public static final String REPORT_ACTION                = "report_do";
	public static final String REPORT_STRUCTURE_ACTION      = "reportStructure_do";
	public static final String REPORT_TEXTS_ACTION          = "reportTexts_do";
	public static final String REPORT_FILTER_ACTION         = "reportFilter_do";
	public static final String RESPONSES_ACTION             = "responses_do";

	/**
	 * Access and edition checks are listed here next to the report names.
	 */
	public static final String NO_ACCESS_ACTION             = "noAccess_do";
	public static final String LIMITED_EDITION_ACTION       = "limitedEdition_do";

	/**
	 * The name here has the "_do" form; SURVEY_LOCKED_SIMPLE_FORWARD above is a separate forward
	 * name ending in "_def".
	 */
	public static final String RESPONDENTS_EXIST_ACTION     = "respondentsExist_do";
	public static final String SURVEY_LOCKED_ACTION         = "surveyLocked_do";

	public static final String QUESTION_LIBRARY_LOCKED_ACTION = "questionLibraryLocked_do";
	public static final String REPORT_ELEMENT_ATTRIBUTES_ACTION = "reportElementAttributes_do";
	
	/**
	 * The report portal names sit apart from REPORT_PORTAL_URL, which is a path.
	 */
	public static final String REPORT_PORTAL_ACTION          = "reportPortal_do";
	public static final String REPORT_PORTAL_ITEM_ACTION     = "reportPortalItem_do";
	public static final String REPORT_PORTAL_LOGIN_ACTION    = "reportPortalLogin_do";

	/**
	 * Invitation, piping and quota action names.
	 */
	public static final String INVITATION_ACTION             = "invitation_do";
	public static final String INVITEE_ACTION                = "invitee_do";
	public static final String PIPING_ACTION                 = "piping_do";
	public static final String PIPING_LIST_ACTION            = "pipingList_do";
	public static final String QUOTAS_ACTION                 = "quotas_do";

	/**
	 * Panel-related action names.
	 */
	public static final String PANEL_ACTION                  = "panel_do";
	public static final String PANEL_CATEGORY_ACTION         = "panelCategory_do";
	public static final String PANEL_ATTRIBUTE_ACTION        = "panelAttribute_do";
	public static final String PANELIST_ACTION               = "panelist_do";

	public static final String SAMPLE_DEFINITION_ACTION      = "sampleDefinition_do";
	
	/**
	 * Public like every action name in this class.
	 */
	public static final String PUBLISH_ACTION 				 = "publish_do";
}
