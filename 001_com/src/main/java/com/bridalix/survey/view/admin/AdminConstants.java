/*
 * Collects the string keys and fixed values that the admin web layer shares: names of request
 * parameters, the values those parameters carry to pick a view or action, names of request or
 * session attributes, and a few int sizes and codes. There is no logic here, and only one field is
 * computed: it is fetched from StringTable.Lookup when the class is initialized. Every other field
 * is a compile-time constant, which the compiler copies into each class that reads it, so a
 * changed value only reaches callers once they are recompiled. Several constants hold the same
 * string, so two names can stand for one request value.
 */
package com.bridalix.survey.view.admin;

/**
 * Manifest of request parameters, attributes and values.
 *
 */
public class AdminConstants
{
    /**
     * Two int codes, 0 and 1. Any other int equals neither constant, so code that picks between
     * them with equality checks falls through both for an unexpected value.
     */
    public static final int IMPORT_TYPE_FILE = 0;
    public static final int IMPORT_TYPE_URL = 1;
    /**
     * These are int limits, not keys: 10 for SIZE_RECENT_ITEM_LIST and 100 for SIZE_BOXTITLE.
     * Nothing in this class enforces either number; only code that reads them applies them.
     */
    public static final int SIZE_RECENT_ITEM_LIST = 10;
    public static final int SIZE_BOXTITLE = 100;
    /**
     * Two-letter code matched as text. String.equals is case-sensitive, so "EN" or "en-US" would
     * not match it.
     */
    public static final String DEFAULT_SUPPORTED_LANGUAGE = "en";

    /**
     * Six keys in two groups of three, user and system, each split into info, warning and error.
     * All six strings differ, so each audience and severity is stored under its own name and none
     * overwrites another.
     */
    public static final String MESSAGES_USER_INFO = "userMessages";
    public static final String MESSAGES_USER_WARNING = "userWarnings";
    public static final String MESSAGES_USER_ERROR = "userErrors";
    public static final String MESSAGES_SYSTEM_INFO = "systemMessages";
    public static final String MESSAGES_SYSTEM_WARNING = "systemWarnings";
    public static final String MESSAGES_SYSTEM_ERROR = "systemErrors";

    public static final String TEMPLATE_NAME_DEFAULT = "default";

    public static final String IS_SUPER_USER = "isSuperUser";

    // parameter names
    public static final String PARAM_NAME_FOLDER_ID = "folderId";
    /**
     * Parameter names are matched exactly and case-sensitively by the Servlet API. For example,
     * surveyId and surveyID would be read as two separate parameters.
     */
    public static final String PARAM_NAME_SURVEY_ID = "surveyId";
    public static final String PARAM_NAME_QUESTION_ID = "questionId";
    public static final String PARAM_NAME_RESOURCE_ID = "resourceId";
    public static final String PARAM_NAME_CALLBACK = "callback";
    public static final String PARAM_NAME_RESOURCE_NAME = "resourceName";
    public static final String PARAM_NAME_RESOURCE_PATH = "resourcePath";
    public static final String PARAM_NAME_GUIDE_TYPE = "guideType";
    public static final String PARAM_NAME_GUIDE_ITEM_TYPE = "itemType";
    public static final String PARAM_NAME_COPY = "copy";
    /**
     * The key is the single letter "w", not a word taken from the constant's name. A field named
     * "password" is a different parameter, so senders and readers must both use this constant to
     * meet.
     */
    public static final String PARAM_NAME_PASSWORD = "w";
    public static final String PARAM_NAME_LOGIN_URL = "urlAfterLogin";
    public static final String PARAM_NAME_ACTION = "action";
    public static final String PARAM_NAME_ANCHOR = "anchor";
    public static final String PARAM_NAME_LOGIN_ACTION = "loginAction";
    public static final String PARAM_NAME_CONFIRM_ACTION = "confirmAction";
    public static final String PARAM_NAME_USER_ID = "userId";
    public static final String PARAM_NAME_HEADER_FOOTER_ID = "headerFooterId";
    public static final String PARAM_NAME_SHOW_ONLINE = "showOnline";
    public static final String PARAM_NAME_FROM = "from";
    public static final String PARAM_NAME_RANGE = "range";
    public static final String PARAM_NAME_BACK = "back";
    public static final String PARAM_NAME_MESSAGE = "message";
    public static final String PARAM_NAME_PAGE_SAVED = "saved";
    public static final String PARAM_NAME_QUESTION_NO = "questionNo";
    public static final String PARAM_NAME_PLUGIN_CLASS_NAME = "pluginClassName";
    public static final String PARAM_NAME_PLUGIN_FUNCTION_NO = "functionNo";
    /**
     * Holds the same string "login" as PARAM_VALUE_LOGIN. One names a parameter and the other is a
     * value, so a parameter named login carrying the value login pairs them without conflict.
     */
    public static final String PARAM_NAME_LOGIN = "login";
    public static final String PARAM_NAME_THANK_YOU_NOTE = "thankYouNote";
    public static final String PARAM_NAME_USER_GROUP_ID = "userGroupId";
    public static final String PARAM_NAME_NAME = "name";
    public static final String PARAM_NAME_DELETE_PERMISSIONS = "deletePermissions";
    public static final String PARAM_NAME_RESOURCE_TYPE = "resourceType";
    public static final String PARAM_NAME_IS_POLL = "isPoll";

    /**
     * resId is a prefix of the four keys that follow. For example,
     * "resIdSurvey".startsWith("resId") is true, so a prefix test on this value also matches
     * resIdFolder, resIdSurvey, resIdReport and resIdPoll, while an equals test matches only the
     * bare resId.
     */
    public static final String PARAM_NAME_RESOURCE_ID_START = "resId";
    public static final String PARAM_NAME_RESOURCE_ID_FOLDER = "resIdFolder";
    public static final String PARAM_NAME_RESOURCE_ID_SURVEY = "resIdSurvey";
    public static final String PARAM_NAME_RESOURCE_ID_REPORT = "resIdReport";
    public static final String PARAM_NAME_RESOURCE_ID_POLL = "resIdPoll";
    public static final String PARAM_NAME_FOR_USERS = "forUsers";
    public static final String PARAM_NAME_NEW_PERMISSION = "newPermission";
    public static final String PARAM_NAME_DELETE = "delete";
    /**
     * multOpt is likewise a prefix of the next four keys: multOptLayout, multOptImageUrl,
     * multOptImageName and multOptImageLayout. A startsWith check on multOpt alone would catch all
     * five, so telling them apart needs exact matches.
     */
    public static final String PARAM_NAME_QUES_MULT_OPT_LABEL = "multOpt";
    public static final String PARAM_NAME_QUES_MULT_OPT_LAYOUT = "multOptLayout";
    public static final String PARAM_NAME_QUES_MULT_OPT_IMG_URL = "multOptImageUrl";
    public static final String PARAM_NAME_QUES_MULT_OPT_IMG_NAME = "multOptImageName";
    public static final String PARAM_NAME_QUES_MULT_OPT_IMG_LAYOUT = "multOptImageLayout";
    /**
     * Same string as ATTR_NAME_IS_SIMPLE_LAYOUT. In the Servlet API, request parameters and
     * attributes live in separate maps, so reading one never returns the value stored under the
     * other.
     */
    public static final String PARAM_NAME_IS_SIMPLE_LAYOUT = "isSimpleLayout";
    public static final String PARAM_NAME_FILE_LIST_TYPE = "fileListType";
    public static final String PARAM_NAME_SELECTED_FILE = "selectedFile";
    public static final String PARAM_NAME_SELECTED_RADIO_ID = "selectedRadioId";
    public static final String PARAM_NAME_SELECTED_PREVIEW_LOCATION = "selectedPreviewLocation";
    public static final String PARAM_NAME_SELECTED_PREVIEW_HEIGHT = "selectedPreviewHeight";
    public static final String PARAM_NAME_SELECTED_PREVIEW_WIDTH = "selectedPreviewWidth";
    public static final String PARAM_NAME_COPY_TO_POSITION = "copyToPosition";
    public static final String PARAM_NAME_INSERT_IMAGE = "insertImage";
    public static final String PARAM_NAME_DROPDOWN_ID = "dropdownId";
    public static final String PARAM_NAME_INVITEE_LIST_ID = "inviteeListId";
    public static final String PARAM_NAME_QUESTION_LIBRARY_ID = "questionLibId";
    public static final String PARAM_NAME_LANGUAGE_CODE = "languageCode";
    /**
     * langCo differs from languageCode above and from lang below. The three are separate
     * parameters, so a value sent under one is not seen by a lookup under another.
     */
    public static final String PARAM_NAME_LINK_LANGUAGE_CODE = "langCo";
    public static final String PARAM_NAME_LINK_SURVEY_LANGUAGE_CODE = "lang";
    public static final String PARAM_NAME_LINK_TRANSLATOR_KEY = "tkey";
    /**
     * The single letter "r" and the two letters "ro" are distinct keys. A request that carries
     * only ro has no r parameter at all, and the reverse holds too.
     */
    public static final String PARAM_NAME_LINK_RESPONDENT_ID = "r";
    public static final String PARAM_NAME_LINK_RESPONDENT_TICKET = "ticket";
    public static final String PARAM_NAME_LINK_RESPONDENT_REOPEN_KEY = "ro";
    public static final String PARAM_NAME_INTEXT_INTERVAL = "inTextInterval";
    public static final String PARAM_NAME_MATRIX_CELL_INTERVAL = "matrixCellInterval";
    public static final String PARAM_NAME_MATRIX_GROUP = "matrixGroup";
    public static final String PARAM_NAME_MATRIX_CELL = "matrixCell";
    /**
     * A different key from tkey above. The same kind of value therefore arrives under different
     * names depending on which of the two constants the sender used.
     */
    public static final String PARAM_NAME_TRANSLATOR_KEY = "translatorKey";
    public static final String PARAM_NAME_CONDITION_INDEX = "conditionIndex";
    /**
     * The string is the parameter name that the Struts html taglib gives its transaction-token
     * hidden field, and Struts token checks read that field. The value has to stay exactly as
     * written for those checks to find the token.
     */
    public static final String PARAM_NAME_STRUTS_TOKEN = "org.apache.struts.taglib.html.TOKEN";
    public static final String PARAM_NAME_POPUP_CODE = "popupCode";
    public static final String PARAM_NAME_SURVEY_PREVIEW = "surveyPreview";
    public static final String PARAM_NAME_LAST_UPDATED_TIMESTAMP = "lastUpdateTimestamp";
    public static final String PARAM_NAME_IS_FORM_CHANGED = "isFormChanged";
    public static final String PARAM_NAME_CONFIRM_EXIT = "confirmExit";
    public static final String PARAM_NAME_CONFIRM_EXIT_MSG = "confirmExitMsg";

    public static final String PARAM_NAME_SAVE_AND_RETURN = "saveAndReturn";
    public static final String PARAM_NAME_REPORT_ID = "reportId";
    public static final String PARAM_NAME_REPORT_FILE_TYPE = "reportFileType";
    public static final String PARAM_NAME_REPORT_ELEMENT_ID = "reportElementId";
    public static final String PARAM_NAME_ELEMENT_POS = "elementPos";
    public static final String PARAM_NAME_REPORT_FILTER_POS = "filterPos";
    public static final String PARAM_NAME_REPORT_PORTAL_ID = "portalId";

    public static final String PARAM_NAME_INVITATION_ID = "invitationId";
    public static final String PARAM_NAME_RESPONDENT_ID = "respondentId";
    public static final String PARAM_NAME_TEMPLATE = "template";

    public static final String PARAM_NAME_QUESTION_TYPE_INTERVAL = "questionTypeInterval";
    public static final String PARAM_NAME_REOPEN_RESPONDENT_ID = "reopenRespondentId";
    public static final String PARAM_NAME_REOPEN_RESPONDENT_EMAIL = "reopenRespondentEmail";
    public static final String PARAM_NAME_DELETE_ATTRIBUTE_NAME = "deleteAttributeName";

    // Panel
    public static final String PARAM_NAME_PANEL_ID = "panelId";
    public static final String PARAM_NAME_CATEGORY_POS = "categoryPos";
    public static final String PARAM_NAME_ATTRIBUTE_POS = "attributePos";
    /**
     * The three-letter key pid is distinct from panelId above. Both can travel in the same request
     * without clashing.
     */
    public static final String PARAM_NAME_PANELIST_ID = "pid";
    public static final String PARAM_NAME_SAMPLE_DEFINITION_ID = "sampleDefintionId";

    // Values
    public static final String PARAM_VALUE_VIEW_ADD_REUSABLE_FILTER = "viewAddReusableFilter";
    public static final String PARAM_VALUE_VIEW_EDIT_REPORT_FILTER = "viewEditReportFilter";
    /**
     * Same string as PARAM_VALUE_VIEW_ADD_CONTINUE_REPORT_FILTER. A request built with either
     * constant looks identical on arrival.
     */
    public static final String PARAM_VALUE_VIEW_ADD_REPORT_FILTER_CONTINUE = "viewAddReportFilterContinue";
    public static final String PARAM_VALUE_VIEW_ADD_REUSABLE_FILTER_CONTINUE = "viewAddReusableFilterContinue";
    public static final String PARAM_VALUE_VIEW_EDIT_REPORT_FILTER_CONTINUE = "viewEditReportFilterContinue";

    public static final String PARAM_VALUE_LOGIN = "login";
    public static final String PARAM_VALUE_LOGOUT = "logout";
    public static final String PARAM_VALUE_VIEW_FOLDER_CONTENT = "viewFolderContent";
    public static final String PARAM_VALUE_VIEW_ADD_SURVEY = "viewAddSurvey";
    public static final String PARAM_VALUE_VIEW_ADD_FOLDER = "viewAddFolder";
    public static final String PARAM_VALUE_VIEW_EDIT_FOLDER = "viewEditFolder";
    public static final String PARAM_VALUE_VIEW_ERRORS = "viewErrors";
    /**
     * Differs from viewErrors above by one trailing letter. "viewErrors".startsWith("viewError")
     * is true, so matching must be exact to separate the two views.
     */
    public static final String PARAM_VALUE_VIEW_ERROR = "viewError";
    public static final String PARAM_VALUE_VIEW_CONFIRM = "viewConfirm";
    /**
     * Same string as PARAM_VALUE_VIEW_EDIT_QUESTION_LIBRARY. If one is changed and the other is
     * not, the two names no longer mean one request value.
     */
    public static final String PARAM_VALUE_VIEW_QUES_LIB_CONTENT = "viewLibraryContent";
    public static final String PARAM_VALUE_INIT_ERROR = "initError";
    public static final String PARAM_VALUE_VIEW_ADD_QUESTION = "viewAddQuestion";
    public static final String PARAM_VALUE_VIEW_EDIT_QUESTION = "viewEditQuestion";
    public static final String PARAM_VALUE_REFRESH_QUESTION = "refreshQuestion";
    public static final String PARAM_VALUE_VIEW_SURVEY_COMMENTS = "viewSurveyComments";
    public static final String PARAM_VALUE_PROCESS_PLUGIN_FUNCTION = "processFunction";
    /**
     * "processFunction".startsWith("process") is true, so a prefix test on this value would also
     * accept PARAM_VALUE_PROCESS_PLUGIN_FUNCTION.
     */
    public static final String PARAM_VALUE_PROCESS_PLUGIN_SETUP = "process";
    public static final String PARAM_VALUE_VIEW_LOGIN = "viewLogin";

    public static final String PARAM_VALUE_VIEW_USER_ADMIN = "viewUserAdmin";
    public static final String PARAM_VALUE_VIEW_SETUP = "viewSystemSettings";
    public static final String PARAM_VALUE_VIEW_PLUGINS = "viewPlugins";
    public static final String PARAM_VALUE_VIEW_PLUGIN_SETUP = "viewPluginSetup";
    public static final String PARAM_VALUE_VIEW_PLUGIN_FUNCTION = "viewPluginFunction";
    public static final String PARAM_VALUE_EDIT_SETUP = "viewEditSystemSettings";
    public static final String PARAM_VALUE_VIEW_LICENSES = "viewEditLicenses";
    public static final String PARAM_VALUE_VIEW_TEST_URLS = "viewTestSystemUrls";

    /**
     * Holds viewPlugins, the same string as PARAM_VALUE_VIEW_PLUGINS, and not viewPluginSetup. A
     * request sent with either constant is indistinguishable on arrival.
     */
    public static final String PARAM_VALUE_PLUGIN_SETUP = "viewPlugins";
    /**
     * Same string as PARAM_VALUE_VIEW_DETAILS. Both names produce the identical value viewDetails.
     */
    public static final String PARAM_VALUE_VIEW_CONTEXTGUIDE_DETAILS = "viewDetails";
    public static final String PARAM_VALUE_VIEW_EDIT_USER = "viewEditUser";
    public static final String PARAM_VALUE_VIEW_ADD_USER = "viewAddUser";
    public static final String PARAM_VALUE_VIEW_SURVEY_ADMIN = "viewSurveyAdmin";
    public static final String PARAM_VALUE_VIEW_SURVEY_LOOK_FEEL = "viewSurveyLookFeel";
    public static final String PARAM_VALUE_VIEW_POLL_LOOK_FEEL = "viewPollLookFeel";
    public static final String PARAM_VALUE_VIEW_SURVEY_TEXTS = "viewSurveyTexts";
    public static final String PARAM_VALUE_VIEW_SURVEY_BEHAVIOR = "viewSurveyBehavior";
    public static final String PARAM_VALUE_VIEW_START_STOP_DATES = "viewStartStopDates";
    public static final String PARAM_VALUE_VIEW_SURVEY_SECURITY = "viewSurveySecurity";
    public static final String PARAM_VALUE_VIEW_CUSTOM_QUESTION_NUMBERS = "viewCustomQuestionNumbers";
    public static final String PARAM_VALUE_VIEW_ADD_MEMBERS = "viewAddMembers";
    public static final String PARAM_VALUE_VIEW_LANGUAGE_LIST = "viewLanguageList";
    public static final String PARAM_VALUE_VIEW_TRANSLATE_AS_TRANSLATOR = "viewTranslateAsTranslator";
    public static final String PARAM_VALUE_VIEW_BRANCH_CONDITIONS = "viewBranchConditions";
    public static final String PARAM_VALUE_VIEW_REPORT_LIST = "viewReportList";
    public static final String PARAM_VALUE_VIEW_EDIT_STRUCTURE = "viewEditStructure";

    // Checkbox values
    public static final String PARAM_VALUE_UNLOCK = "unlock";
    /**
     * Compared as text: "true" here is a String, so under equals it matches a parameter whose text
     * is exactly true, but not TRUE or on.
     */
    public static final String PARAM_VALUE_TRUE = "true";
    public static final String PARAM_VALUE_CHECKED = "checked";
    public static final String PARAM_VALUE_SELECTED = "selected";
    public static final String PARAM_VALUE_VIEW_MEMBERSHIP = "viewMembership";
    public static final String PARAM_VALUE_VIEW_USER_GROUP = "viewUserGroup";
    public static final String PARAM_VALUE_VIEW_USER_GROUP_ADMIN = "viewUserGroupAdmin";
    public static final String PARAM_VALUE_VIEW_ADD_USER_GROUP = "viewAddUserGroup";
    public static final String PARAM_VALUE_VIEW_ADD_PERMISSIONS = "viewAddPermissions";

    /**
     * Unlike its neighbours, this field is typed Object and gets its value from a method call at
     * class initialization, so it is not a compile-time constant. It is not inlined into callers,
     * cannot serve as a switch case label, and reading it makes AdminConstants initialize.
     * Comparing it with a request string needs equals, not ==.
     */
    public static final Object PARAM_VALUE_VIEW_EDIT_PERMISSION = StringTable.Lookup.getString(500587);
    public static final String PARAM_VALUE_VIEW_QUESTION_LIST = "viewQuestionList";
    public static final String PARAM_VALUE_VIEW_DROPDOWN_RESOURCES = "viewDropdownResources";
    public static final String PARAM_VALUE_VIEW_RESOURCES = "viewResources";
    public static final String PARAM_VALUE_DELETE_DROPDOWN = "deleteDropdown";
    public static final String PARAM_VALUE_VIEW_EDIT_DROPDOWN = "viewEditDropdown";
    public static final String PARAM_VALUE_VIEW_INVITEE_LIST_RESOURCES = "viewInviteeListResources";
    public static final String PARAM_VALUE_VIEW_CSS_RESOURCES = "viewCSSResources";
    public static final String PARAM_VALUE_VIEW_TEMPLATE_RESOURCES = "viewTemplateResources";
    public static final String PARAM_VALUE_VIEW_IMAGE_RESOURCES = "viewImageResources";
    public static final String PARAM_VALUE_VIEW_FILE_RESOURCES = "viewFileResources";
    public static final String PARAM_VALUE_VIEW_RESOURCES_BY_TYPE = "viewResourcesByType";
    public static final String PARAM_VALUE_DELETE_INVITEE_LIST = "deleteInviteeList";
    /**
     * Holds viewInviteeList, the same string as PARAM_VALUE_VIEW_INVITEE_LIST further down, so
     * both names select the same value.
     */
    public static final String PARAM_VALUE_VIEW_EDIT_INVITEE_LIST = "viewInviteeList";
    public static final String PARAM_VALUE_VIEW_QUESTION_LIBS_RESOURCES = "viewQuestionLibraryResources";
    public static final String PARAM_VALUE_VIEW_EDIT_QUESTION_LIBRARY = "viewLibraryContent";
    public static final String PARAM_VALUE_VIEW_TRANSLATE = "viewTranslate";
    public static final String PARAM_VALUE_DELETE_QUESTION_LIBRARY = "deleteLibrary";
    public static final String PARAM_VALUE_DELETE_FILE = "deleteFile";
    public static final String PARAM_VALUE_VIEW_EDIT_FILE_RESOURCE = "viewEditFileResource";
    public static final String PARAM_VALUE_VIEW_HEADER_RESOURCES = "viewHeaderResources";
    public static final String PARAM_VALUE_VIEW_FOOTER_RESOURCES = "viewFooterResources";
    public static final String PARAM_VALUE_VIEW_EDIT_HEADER = "viewEditHeader";
    public static final String PARAM_VALUE_DELETE_HEADER = "deleteHeader";
    public static final String PARAM_VALUE_VIEW_EDIT_FOOTER = "viewEditFooter";
    public static final String PARAM_VALUE_DELETE_FOOTER = "deleteFooter";
    public static final String PARAM_VALUE_VIEW_EDIT_LANGUAGE = "viewEditLanguage";
    public static final String PARAM_VALUE_VIEW_ADD_LANGUAGE = "viewAddLanguage";
    public static final String PARAM_VALUE_VIEW_EDIT_QUESTION_AND_SECTION_TEXTS = "viewEditQuestionAndSectionTexts";
    public static final String PARAM_VALUE_VIEW_ADD_REPORT = "viewCreateReport";
    /**
     * moveUp and moveDown differ only after the shared prefix move, so matching them must be
     * exact.
     */
    public static final String PARAM_VALUE_MOVE_UP = "moveUp";
    public static final String PARAM_VALUE_MOVE_DOWN = "moveDown";
    public static final String PARAM_VALUE_VIEW_DETAILS = "viewDetails";
    public static final String PARAM_VALUE_ANCHOR_QUESTION_TYPE = "questionTypeAnchor";
    public static final String PARAM_VALUE_VIEW_REPORT = "viewReport";
    public static final String PARAM_VALUE_VIEW_EDIT_REPORT_ELEMENT = "viewEditReportElement";
    public static final String PARAM_VALUE_VIEW_ADD_REPORT_ELEMENT = "viewAddReportElement";
    public static final String PARAM_VALUE_VIEW_REPORT_RESPONSE_VALUE_LABELS = "viewEditResponseValueLabels";
    public static final String PARAM_VALUE_VIEW_REPORT_RESPONSE_VALUE_LABELS_CONTINUE = "viewContinueEditResponseValueLabels";
    public static final String PARAM_VALUE_VIEW_EDIT_GENERAL_REPORT_TEXTS = "viewEditGeneralReportTexts";
    public static final String PARAM_VALUE_VIEW_FILTER_LIST = "viewReportFilterList";
    public static final String PARAM_VALUE_VIEW_ADD_REPORT_FILTER = "viewAddReportFilter";
    /**
     * Same string as PARAM_VALUE_VIEW_ADD_REPORT_FILTER_CONTINUE.
     */
    public static final String PARAM_VALUE_VIEW_ADD_CONTINUE_REPORT_FILTER = "viewAddReportFilterContinue";
    public static final String PARAM_VALUE_VIEW_MANAGE_RESPONSES = "viewManageResponses";
    /**
     * Same string as PARAM_VALUE_VIEW_FILTER_LIST. Both names send viewReportFilterList.
     */
    public static final String PARAM_VALUE_VIEW_REPORT_FILTER_LIST = "viewReportFilterList";
    public static final String PARAM_VALUE_VIEW_EDIT_REPORT_CHART_ATTRIBUTE = "viewEditReportChartAttributes";

    /**
     * Unlike most values here, this one does not start with view. A filter that picked view values
     * by that prefix would leave it out.
     */
    public static final String PARAM_VALUE_VIEW_REPORT_PORTAL_LIST = "listPortals";
    public static final String PARAM_VALUE_VIEW_REPORT_PORTAL_ITEM_LIST = "viewPortalItems";
    public static final String PARAM_VALUE_VIEW_EDIT_REPORT_PORTAL_ITEM = "viewEditPortalItem";
    public static final String PARAM_VALUE_VIEW_ADD_REPORT_PORTAL_ITEM = "viewAddPortalItem";
    /**
     * Same string as PARAM_VALUE_VIEW_DETAIL_REPORT_PORTAL_ACTION. Both send viewPortalDetail.
     */
    public static final String PARAM_VALUE_VIEW_REPORT_PORTAL_DETAIL = "viewPortalDetail";
    public static final String PARAM_VALUE_VIEW_COPY_REPORT_PORTAL_ACTION = "viewCopyPortal";
    public static final String PARAM_VALUE_VIEW_EDIT_REPORT_PORTAL_ACTION = "viewEditPortal";
    public static final String PARAM_VALUE_VIEW_DETAIL_REPORT_PORTAL_ACTION = "viewPortalDetail";

    public static final String PARAM_VALUE_INVITATION_DETAIL = "viewInvitationDetail";

    public static final String PARAM_VALUE_VIEW_PANEL = "viewPanel";
    public static final String PARAM_VALUE_VIEW_PANELIST_LIST = "viewPanelistList";
    public static final String PARAM_VALUE_VIEW_EDIT_PANEL_CATEGORIES = "viewEditPanelCategories";
    public static final String PARAM_VALUE_VIEW_EDIT_PANEL_ATTRIBUTES = "viewEditPanelAttributes";
    public static final String PARAM_VALUE_VIEW_SAMPLE_DEFINITION_LIST = "viewSampleDefinitionList";
    public static final String PARAM_VALUE_VIEW_EDIT_SAMPLE_DEFINITION = "viewEditSampleDefinition";

    // Attributes
    public static final String ATTR_NAME_USER = "USER";
    /**
     * USER and USER_ID are upper case, unlike the other attribute names. Attribute lookups are
     * case-sensitive, so "user" would be a different attribute.
     */
    public static final String ATTR_NAME_USER_ID = "USER_ID";
    public static final String ATTR_NAME_FORM_MAPPING = "formMappingName";
    public static final String ATTR_NAME_RECENT_ITEM_LIST = "recentItemsList";
    public static final String ATTR_NAME_PAGE_TITLE = "pageTitle";
    public static final String ATTR_NAME_ERROR_MSG_TITLE = "errorMsgTitle";
    public static final String ATTR_NAME_ERROR_MSG = "errorMsg";
    public static final String ATTR_NAME_IS_SIMPLE_LAYOUT = "isSimpleLayout";
    public static final String ATTR_NAME_LAST_CRUMB_ID = "lastCrumbId";
    public static final String ATTR_NAME_LAST_CRUMB_TYPE = "lastCrumbType";
    public static final String ATTR_NAME_LAST_CRUMB_SUB_TYPE = "lastCrumbSubType";
    public static final String ATTR_NAME_LAST_CONTEXT_GUIDE_PARAMS = "lastContextGuideParams";
    public static final String ATTR_NAME_LAST_CONTEXT_GUIDE_ID = "lastContextGuideId";
    public static final String ATTR_NAME_LAST_CONTEXT_GUIDE_TYPE = "lastContextGuideType";
    public static final String ATTR_NAME_LAST_CONTEXT_GUIDE_SHOW_DETAILS = "lastContextGuideShowDetails";
    public static final String ATTR_NAME_LAST_ACTION_MENU_PARAMS = "lastActionMenuParams";
    public static final String ATTR_NAME_LAST_ACTION_MENU_NAME = "lastActionMenuName";
    public static final String ATTR_NAME_EXCEPTION = "exception";
    public static final String ATTR_NAME_LAST_URL_SIMPLE = "lastUrlSimpleLayout";
    public static final String ATTR_NAME_LAST_URL_ADMIN = "lastUrlAdminLayout";
    public static final String ATTR_NAME_LAST_ACTION_MENU_PLUGIN_INTERFACE = "lastPluginInterface";
    public static final String ATTR_NAME_CONFIRM_MSG_KEY = "confirmMessageKey";
    public static final String ATTR_NAME_CONFIRM_MSG_KEY_PARAM = "confirmMessageKeyParam";
    public static final String ATTR_NAME_CONFIRM_MSG = "confirmMessage";
    public static final String ATTR_NAME_CONFIRM_TYPE = "confirmType";
    public static final String ATTR_NAME_HIDDEN_FIELDS = "hiddenFields";
    /**
     * Three fixed slots. A value to be carried through a confirm step under these names can use at
     * most these three; a fourth has no constant here.
     */
    public static final String ATTR_NAME_CONFIRM_HIDDEN_FIELD1 = "confirmHiddenField1";
    public static final String ATTR_NAME_CONFIRM_HIDDEN_FIELD2 = "confirmHiddenField2";
    public static final String ATTR_NAME_CONFIRM_HIDDEN_FIELD3 = "confirmHiddenField3";
    public static final String ATTR_NAME_CONFIRM_BUTTON_OK_URL = "confirmOkUrl";
    public static final String ATTR_NAME_CONFIRM_BUTTON_CANCEL_URL = "confirmCancelUrl";
    public static final String ATTR_NAME_CONFIRM_BUTTON_NO_URL = "confirmNoUrl";
    public static final String ATTR_NAME_CONFIRM_BUTTON_CLOSE_ON = "confirmCloseButtonOn";
    public static final String ATTR_NAME_CONFIRM_ONLOAD_JAVA_SCRIPT = "confirmOnloadJavaScript";
    public static final String ATTR_NAME_CONFIRM_RESULT = "confirmResult";
    public static final String ATTR_NAME_SURVEY_LANGUAGES = "surveyLanguages";

    /**
     * Three distinct strings. Matching them against a value read at run time needs equals, because
     * == only matches the very same String instance.
     */
    public static final String ATTR_VALUE_CONFIRM_RESULT_OK = "confirmResultOk";
    public static final String ATTR_VALUE_CONFIRM_RESULT_NO = "confirmResultNo";
    public static final String ATTR_VALUE_CONFIRM_RESULT_CANCEL = "confirmResultCancel";

    /**
     * These are form field names, separate from the parameter and attribute groups above.
     * selectedQuestionNos and allQuestionsChecked do not overlap with any other string in this
     * class.
     */
    public static final String FIELD_NAME_SELECT_QUESTION = "selectedQuestionNos";
    public static final String FIELD_NAME_ALL_QUESTIONS_SELECTED = "allQuestionsChecked";

    /**
     * pluginName is a different key from pluginClassName. A request that sets one leaves the other
     * unset.
     */
    public static final String PARAM_NAME_OLD_PLUGIN_CLASS_NAME = "pluginName";

    public static final String PARAM_VALUE_VIEW_SURVEY_VARIABLES = "viewVariablesList";
    public static final String PARAM_NAME_PIPING_ID = "pipingId";
    public static final String PARAM_VALUE_VIEW_SELECT_PIPING_QUESTION_TYPE = "viewSelectQuestionType";
    /**
     * previewSurvey is a value, while surveyPreview, held by PARAM_NAME_SURVEY_PREVIEW, is a key.
     * The two are different strings and do not match each other.
     */
    public static final String PARAM_VALUE_PREVIEW_SURVEY = "previewSurvey";
    public static final String PARAM_VALUE_VIEW_PIPING_LIST = "viewPipingList";
    public static final String PARAM_VALUE_VIEW_SURVEY_PUBLISH = "viewPublishSurvey";
    public static final String PARAM_NAME_REGISTRATION_KEY = "key";
    public static final String PARAM_VALUE_VIEW_INSERT_QUESTION = "insertQuestion";
    /**
     * errorMsgKey and errorMsg are separate attribute names. Setting one leaves the other
     * untouched.
     */
    public static final String ATTR_NAME_ERROR_MSG_KEY = "errorMsgKey";
    public static final String PARAM_VALUE_VIEW_INVITATION_LIST = "viewListInvitations";
    /**
     * Same string as PARAM_VALUE_INVITATION_DETAIL. Both names send viewInvitationDetail.
     */
    public static final String PARAM_VALUE_VIEW_INVITATION_DETAIL = "viewInvitationDetail";
    public static final String PARAM_VALUE_DELETE_ALL_INVITEES = "deleteAllInvitees";
    public static final String PARAM_VALUE_VIEW_INVITEE_LIST = "viewInviteeList";
    public static final String PARAM_VALUE_VIEW_EDIT_INVITEE = "viewEditInvitee";
    public static final String PARAM_VALUE_VIEW_INTERVIEWERS = "viewPhoneInterview";
    public static final String PARAM_VALUE_AUTO_CLOSE = "autoClose";
    public static final String PARAM_NAME_VALIDATOR_PLUGIN = "validatorPlugin";
    public static final String PARAM_VALUE_VIEW_SINGLE_RESPONSE = "viewSingleResponse";
    /**
     * lastAccessedTime is an attribute name and differs from the parameter key
     * lastUpdateTimestamp. A value stored under one cannot be read under the other.
     */
    public static final String ATTR_NAME_TIMESTAMP = "lastAccessedTime";

}
