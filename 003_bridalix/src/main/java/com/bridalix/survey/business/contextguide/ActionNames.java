/*
 * String constants that serve as guide status values and guide item keys. INITIAL, UPDATED, DONE
 * and EXCEPTION are status values: GuideItem starts every item at INITIAL, and
 * GuideItem.appendEntry copies whatever status it receives into both the item and a new
 * HistoryEntry. The camelCase names match the String keys of the HashMap in GuideNode, where
 * putItem replaces any item already stored under the same key. The dotted contextGuide values
 * follow a different pattern, area then "change" then event, and are grouped by area.
 */
package com.bridalix.survey.business.contextguide;

/**
 * Only static final fields, so callers use the values directly; every value is currently distinct,
 * which keeps two names from addressing one GuideItem in a GuideNode.
 */
public class ActionNames {

    /* Status */

    public static final String INITIAL = "initial";
    /**
     * A status never changes on its own: GuideNode.recordStatus looks the item up by key and
     * appends an entry, and that entry's status becomes the item's current status.
     */
    public static final String UPDATED = "updated";
    /**
     * GuideItem.setHistory takes its status from the last entry, so a reloaded history ending in
     * DONE restores DONE.
     */
    public static final String DONE = "done";
    /**
     * Statuses are plain Strings with no check against this list, so a misspelt status is still
     * recorded.
     */
    public static final String EXCEPTION = "exception";

    /* Survey Variable */

    public static final String SURVEY_VARIABLE = "surveyVariable";

    /* Setup */

    public static final String SETUP = "setup";

    /* Poll */

    public static final String POLL = "poll";

    /* Panel */

    public static final String PANEL = "panel";

    /* Resource */

    public static final String RESOURCE = "resource";
    /**
     * Resource keys add a noun and then an action to "resource", for example "resource" +
     * "Dropdown" + "Add" gives "resourceDropdownAdd".
     */
    public static final String RESOURCE_DROPDOWN = "resourceDropdown";
    public static final String RESOURCE_DROPDOWN_ADD = "resourceDropdownAdd";
    public static final String RESOURCE_DROPDOWN_EDIT = "resourceDropdownEdit";
    public static final String RESOURCE_QUESTION_LIBRARY = "resourceQuestionLibrary";
    /**
     * Question library keys go one level deeper, so "resourceQuestionLibraryQuestionAdd" belongs
     * to the library's questions rather than to the library itself.
     */
    public static final String RESOURCE_QUESTION_LIBRARY_QUESTIONS = "resourceQuestionLibraryQuestions";
    public static final String RESOURCE_QUESTION_LIBRARY_ADD = "resourceQuestionLibraryAdd";
    public static final String RESOURCE_QUESTION_LIBRARY_EDIT = "resourceQuestionLibraryEdit";
    public static final String RESOURCE_QUESTION_LIBRARY_IMPORT = "resourceQuestionLibraryImport";
    public static final String RESOURCE_QUESTION_LIBRARY_EXPORT = "resourceQuestionLibraryExport";
    public static final String RESOURCE_QUESTION_LIBRARY_QUESTION_ADD = "resourceQuestionLibraryQuestionAdd";
    public static final String RESOURCE_QUESTION_LIBRARY_QUESTION_EDIT = "resourceQuestionLibraryQuestionEdit";
    public static final String RESOURCE_HEADER = "resourceHeader";
    public static final String RESOURCE_HEADER_ADD = "resourceHeaderAdd";
    public static final String RESOURCE_HEADER_EDIT = "resourceHeaderEdit";
    public static final String RESOURCE_FOOTER = "resourceFooter";
    public static final String RESOURCE_FOOTER_ADD = "resourceFooterAdd";
    public static final String RESOURCE_FOOTER_EDIT = "resourceFooterEdit";
    public static final String RESOURCE_INVITEE_LIST = "resourceInviteeList";
    public static final String RESOURCE_INVITEE_LIST_ADD = "resourceInviteeListAdd";
    public static final String RESOURCE_INVITEE_LIST_EDIT = "resourceInviteeListEdit";
    public static final String RESOURCE_CSS_FILE = "resourceCssFile";
    /**
     * CSS files, images, templates and plain files use Upload instead of Add, and images and plain
     * files have no Edit key.
     */
    public static final String RESOURCE_CSS_FILE_UPLOAD = "resourceCssFileUpload";
    public static final String RESOURCE_CSS_FILE_EDIT = "resourceCssFileEdit";
    public static final String RESOURCE_IMAGE = "resourceImage";
    public static final String RESOURCE_IMAGE_UPLOAD = "resourceImageUpload";
    public static final String RESOURCE_TEMPLATE = "resourceTemplate";
    public static final String RESOURCE_TEMPLATE_UPLOAD = "resourceTemplateUpload";
    public static final String RESOURCE_TEMPLATE_EDIT = "resourceTemplateEdit";
    public static final String RESOURCE_FILE = "resourceFile";
    public static final String RESOURCE_FILE_UPLOAD = "resourceFileUpload";

    /* User */

    public static final String USER = "user";
    /**
     * USER_USER repeats the area name, giving "userUser", so it does not clash with the area key
     * "user".
     */
    public static final String USER_USER = "userUser";
    public static final String USER_OWN = "userOwn";
    public static final String USER_PREFERENCES = "userPreferences";
    public static final String USER_ONLINE = "userOnline";
    public static final String USER_ADD = "userAdd";
    public static final String USER_EDIT = "userEdit";
    public static final String USER_USER_GROUP = "userUserGroup";
    public static final String USER_USER_GROUP_ADD = "userUserGroupAdd";
    public static final String USER_USER_GROUP_EDIT = "userUserGroupEdit";
    public static final String USER_MEMBERSHIP = "userMembership";
    public static final String USER_PERMISSION = "userPermission";
    public static final String USER_PERMISSION_PROFILE = "userPermissionProfile";
    public static final String USER_PERMISSION_ADD = "userPermissionAdd";
    public static final String USER_PERMISSION_EDIT = "userPermissionEdit";
    /**
     * The prefix here is USERS_, plural, unlike the other user keys; the value is "usersHistory".
     */
    public static final String USERS_HISTORY = "usersHistory";

    /**
     * Event keys for the user area follow the pattern contextGuide.<area>.change.<event>, here
     * user creation and deletion.
     */
    public static final String CONTEXT_GUIDE_USER_CHANGE_USER_CREATED = "contextGuide.user.change.userCreated";
    public static final String CONTEXT_GUIDE_USER_CHANGE_USER_DELETED = "contextGuide.user.change.userDeleted";

    /* Plug-ins */

    public static final String PLUGINS = "plugins";
    public static final String PLUGINS_SETUP = "pluginsSetup";

    /* Edit System Settings */

    public static final String EDIT_SYSTEM_SETTINGS = "editSystemSettings";
    /**
     * Filed under the system settings heading, but its value has no editSystemSettings prefix.
     */
    public static final String ADMINISTRATE_LICENSES = "administrateLicenses";

    /* Folder */

    public static final String FOLDER = "folder";
    public static final String FOLDER_ADD = "folderAdd";
    public static final String FOLDER_EDIT = "folderEdit";
    /**
     * Survey and poll actions inside a folder compose folder + kind + action, for example
     * "folderSurveyCopy"; polls have create and rename but no copy.
     */
    public static final String FOLDER_SURVEY_CREATE = "folderSurveyCreate";
    public static final String FOLDER_SURVEY_RENAME = "folderSurveyRename";
    public static final String FOLDER_SURVEY_COPY = "folderSurveyCopy";
    public static final String FOLDER_POLL_CREATE = "folderPollCreate";
    public static final String FOLDER_POLL_RENAME = "folderPollRename";
    public static final String FOLDER_EXPORT = "folderExport";
    public static final String FOLDER_IMPORT = "folderImport";
    public static final String FOLDER_COPY_DATA = "folderCopyData";

    /**
     * These three keys sit among the folder constants but carry no folder prefix in either name or
     * value.
     */
    public static final String REPORT_PORTAL = "reportPortal";
    public static final String REPORT_PORTAL_ITEMS = "reportPortalItems";

    public static final String INVITATION = "invitation";

    /**
     * These keys pair "folder" with the kind of child, giving "folderSurvey", "folderPoll" and
     * "folderFolder".
     */
    public static final String FOLDER_SURVEY = "folderSurvey";
    public static final String FOLDER_POLL = "folderPoll";
    public static final String FOLDER_FOLDER = "folderFolder";

    /**
     * Folder change events come in added and deleted pairs for surveys, polls and survey folders.
     */
    public static final String CONTEXT_GUIDE_FOLDER_CHANGE_SURVEY_ADDED = "contextGuide.folder.change.surveyAdded";
    public static final String CONTEXT_GUIDE_FOLDER_CHANGE_SURVEY_DELETED = "contextGuide.folder.change.surveyDeleted";
    public static final String CONTEXT_GUIDE_FOLDER_CHANGE_POLL_ADDED = "contextGuide.folder.change.pollAdded";
    public static final String CONTEXT_GUIDE_FOLDER_CHANGE_POLL_DELETED = "contextGuide.folder.change.pollDeleted";
    public static final String CONTEXT_GUIDE_FOLDER_CHANGE_SURVEY_FOLDER_ADDED = "contextGuide.folder.change.surveyFolderAdded";
    public static final String CONTEXT_GUIDE_FOLDER_CHANGE_SURVEY_FOLDER_DELETED = "contextGuide.folder.change.surveyFolderDeleted";

    /* Survey */

    public static final String SURVEY = "survey";
    /**
     * The survey step keys carry no "survey" prefix in their values; "createQuestions" stands
     * alone.
     */
    public static final String CREATE_QUESTIONS = "createQuestions";
    public static final String ADD_BRANCHING = "addBranching";
    public static final String CUSTOMIZE_LOOK_AND_FEEL = "customizeLookAndFeel";
    public static final String SET_PRIVACY_AND_BEHAVIOR = "setPrivacyAndBehavior";
    public static final String TRANSLATE_SURVEY = "translateSurvey";
    public static final String PUBLISH_SURVEY = "publishSurvey";
    public static final String ANALYZE_DATA = "analyzeData";

    /**
     * Survey change events come in added and deleted pairs for questions, translated surveys,
     * reports and branches, matching the survey step keys above.
     */
    public static final String CONTEXT_GUIDE_SURVEY_CHANGE_QUESTION_ADDED = "contextGuide.survey.change.questionAdded";
    public static final String CONTEXT_GUIDE_SURVEY_CHANGE_QUESTION_DELETED = "contextGuide.survey.change.questionDeleted";
    public static final String CONTEXT_GUIDE_SURVEY_CHANGE_TRANSLATED_SURVEY_ADDED = "contextGuide.survey.change.translatedSurveyAdded";
    public static final String CONTEXT_GUIDE_SURVEY_CHANGE_TRANSLATED_SURVEY_DELETED = "contextGuide.survey.change.translatedSurveyDeleted";
    public static final String CONTEXT_GUIDE_SURVEY_CHANGE_REPORT_ADDED = "contextGuide.survey.change.reportAdded";
    public static final String CONTEXT_GUIDE_SURVEY_CHANGE_REPORT_DELETED = "contextGuide.survey.change.reportDeleted";
    public static final String CONTEXT_GUIDE_SURVEY_CHANGE_BRANCH_ADDED = "contextGuide.survey.change.branchAdded";
    public static final String CONTEXT_GUIDE_SURVEY_CHANGE_BRANCH_DELETED = "contextGuide.survey.change.branchDeleted";

}
