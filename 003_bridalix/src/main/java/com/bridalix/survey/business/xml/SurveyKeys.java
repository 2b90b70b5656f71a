/*
 * Holds the string keys for the survey XML layer, grouped by section comments into survey
 * settings, question parts, resources, reports and respondents, followed by piping, quota and font
 * keys. Every member is a public static final String set from a literal. Each is therefore a
 * compile-time constant that Java copies into any class referring to it, so changing a value means
 * recompiling those classes. The class has no methods and no state beyond these constants. Most
 * values are the camel-case form of the constant name, but several differ in case or spelling, and
 * some values are shared by two constants.
 */
package com.bridalix.survey.business.xml;

/**
 * No constructor is declared, so Java supplies a public no-argument one; since every member is
 * static, an instance carries nothing of its own.
 */
public class SurveyKeys {

    // Survey node
    public final static String SURVEY_CONTENT = "surveyContent";
    /**
     * SURVEY and SURVEY_CONTENT are separate keys; SURVEY_CONTENT follows the same "...Content"
     * pattern as REPORT_CONTENT and QUESTION_CONTENT near the end of the class.
     */
    public final static String SURVEY = "survey";
    public final static String CONTENT_TYPE = "contentType";

    public final static String CUSTOM_ID = "customId";
    public final static String SURVEY_NAME = "surveyName";
    public final static String SURVEY_HEADING = "surveyHeading";
    public final static String SURVEY_INTRO = "surveyIntro";
    /**
     * CREATED_DATE, LAST_UPDATED_DATE, START_DATE and STOP_DATE only name keys; this class fixes
     * no date format or time zone for their values.
     */
    public final static String CREATED_DATE = "createdDate";
    public final static String LAST_UPDATED_DATE = "lastUpdatedDate";
    public final static String START_DATE = "startDate";
    public final static String STOP_DATE = "stopDate";
    /**
     * Like BACK_BUTTON_ON, MULTIPLE_ON, SORT_ON, FREE_TEXT_ON, NA_ON, CACHE_ON, ROW_ROTATION_ON,
     * DROPDOWN_MULTIPLE_ON and STORE_OP_DATA_ON, this key ends in "On" in both name and value.
     */
    public final static String STORE_PAGE_RESPONSE_ON = "storePageResponseOn";
    public final static String BRANCH_COUNT = "branchCount";
    public final static String BRANCHING_TYPE = "branchingType";
    /**
     * FILTER_ARRAY ("filterArray") and CONDITION_FILTER_ARRAY ("conditionFilterArray") in the
     * report section have different values, so each must be matched on its own.
     */
    public final static String FILTER_ARRAY = "filterArray";
    public final static String MULT_CHOICE_FILTER_TYPE = "multChoiceFilterType";
    public final static String BG_IMAGE = "bgImage";
    public final static String BG_COLOR = "bgColor";
    public final static String FORM_WIDTH = "formWidth";
    /**
     * TITLE_FONT and TITLE_FONT_SIZE parallel FONT and FONT_SIZE, but the colour pair breaks the
     * pattern: "titleColor" against "fontColor".
     */
    public final static String TITLE_FONT = "titleFont";
    public final static String TITLE_FONT_SIZE = "titleFontSize";
    public final static String TITLE_COLOR = "titleColor";
    public final static String FONT = "font";
    public final static String FONT_SIZE = "fontSize";
    public final static String FONT_COLOR = "fontColor";
    /**
     * Unlike its neighbours, this value is upper case with an underscore, "CSS_URL", and
     * TRANSLATION_CSS_URL mixes cases as "translationCSS_URL"; any case-sensitive match must use
     * these exact spellings.
     */
    public final static String CSS_URL = "CSS_URL";
    public final static String TRANSLATION_CSS_URL = "translationCSS_URL";

    /**
     * HEADER, TABLET_HEADER and MOBILE_HEADER are three separate keys, while FOOTER has one;
     * RESOURCE_HEADER, HEADER_ID and REPORT_HEADER further down are different values again.
     */
    public final static String HEADER = "header";
    public final static String TABLET_HEADER = "tabletHeader";
    public final static String MOBILE_HEADER = "mobileHeader";
    public final static String FOOTER = "footer";

    public final static String THANK_YOU_NOTE = "thankYouNote";
    /**
     * LANGUAGE_CODE ("languageCode") and REPORT_LANGUAGE ("reportLanguage") in the report section
     * are distinct keys.
     */
    public final static String LANGUAGE_CODE = "languageCode";
    public final static String LANGUAGE_SWITCH_TYPE = "languageSwitchType";
    public final static String MULTIPLE_SUBMISSIONS = "multipleSubmissions";
    public final static String MAX_RESPONSES = "maxResponses";
    /**
     * MAX_UPLOAD_SIZE is a different key from SURVEY_UPLOAD_MAX_FILE_SIZE and
     * SURVEY_UPLOAD_MAX_FILE_SIZE_EXCEEDED in the upload block below.
     */
    public final static String MAX_UPLOAD_SIZE = "maxUploadSize";
    public final static String SURVEY_COLUMN_COUNT = "surveyColumnCount";
    public final static String PREVENT_METHOD = "preventMethod";
    /**
     * The value "multipleSubmCheckType" differs from MULT_SUBM_CHECK_TYPE's "multSubmCheckType",
     * so a lookup under one key does not find data stored under the other.
     */
    public final static String MULTIPLE_SUBM_CHECK_TYPE =  "multipleSubmCheckType";

    public final static String PROGRESS_BAR = "progressBar";
    public final static String PROGRESS_BAR_LABEL = "progressBarLabel";

    public final static String TEMPLATE = "template";
    public final static String BEFORE_SURVEY_TAG = "beforeSurveyTag";
    public final static String AFTER_SURVEY_TAG = "afterSurveyTag";
    /**
     * The three redirect keys share the "redirect" prefix; BRANCH_REDIRECT_URL in the branch
     * section is a separate key with its own value.
     */
    public final static String REDIRECT_ADDRESS = "redirectAddress";
    public final static String REDIRECT_AFTER = "redirectAfter";
    public final static String REDIRECT_TYPE = "redirectType";
    /**
     * The value keeps "OP" in capitals as "storeOPDataOn", so a case-sensitive match on
     * "storeOpDataOn" would fail.
     */
    public final static String STORE_OP_DATA_ON = "storeOPDataOn";
    public final static String FROM_NAME = "fromName";
    public final static String FROM_EMAIL = "fromEmail";

    /**
     * Start, next, finish and back each have a ...Text key and a ...ImageButton key; save follows
     * the same pattern with SAVE_TEXT and SAVE_IMAGE_BUTTON, which sit below among the upload and
     * comeback keys.
     */
    public final static String START_TEXT = "startText";
    public final static String START_IMAGE_BUTTON = "startImageButton";
    public final static String NEXT_TEXT = "nextText";
    public final static String NEXT_IMAGE_BUTTON = "nextImageButton";
    public final static String FINISH_TEXT = "finishText";
    public final static String FINISH_IMAGE_BUTTON = "finishImageButton";
    public final static String BACK_TEXT = "backText";
    public final static String BACK_IMAGE_BUTTON = "backImageButton";
    /**
     * BACK_BUTTON_ON sits beside BACK_TEXT and BACK_IMAGE_BUTTON, and SAVE_AND_BACK below is a
     * separate key.
     */
    public final static String BACK_BUTTON_ON = "backButtonOn";
    public final static String CANCEL_BUTTON = "cancelButton";

    /**
     * WINDOW_TITLE, TITLE and BRANCH_TITLE are three distinct values.
     */
    public final static String WINDOW_TITLE = "windowTitle";

    /**
     * The SURVEY_UPLOAD_ block holds 35 keys, from SURVEY_UPLOAD_DENIED to
     * SURVEY_UPLOAD_MAX_FILE_SIZE; each value is the camel-case form of its name, e.g.
     * SURVEY_UPLOAD_FILE_PROC_REVERT_ERR gives "surveyUploadFileProcRevertErr".
     */
    public final static String SURVEY_UPLOAD_DENIED = "surveyUploadDenied";
    public final static String SURVEY_UPLOAD_IMAGE_NAME = "surveyUploadImageName";
    public final static String SURVEY_UPLOAD_FILE_NOT_FOUND = "surveyUploadFileNotFound";
    public final static String SURVEY_UPLOAD_IMAGES_ONLY = "surveyUploadImagesOnly";
    public final static String SURVEY_UPLOAD_TOO_BIG = "surveyUploadTooBig";
    public final static String SURVEY_UPLOAD_SELECT_TITLE = "surveyUploadSelectTitle";
    public final static String SURVEY_UPLOAD_SELECT_HELP = "surveyUploadSelectHelp";
    public final static String SURVEY_UPLOAD_SELECT_LABEL = "surveyUploadSelectLabel";
    public final static String SURVEY_UPLOAD_BUTTON_SELECT = "surveyUploadButtonSelect";
    public final static String SURVEY_UPLOAD_BUTTON_UPLOAD = "surveyUploadButtonUpload";
    public final static String SURVEY_UPLOAD_BUTTON_CLOSE = "surveyUploadButtonClose";
    public final static String SURVEY_UPLOAD_BUTTON_START = "surveyUploadButtonStart";
    public final static String SURVEY_UPLOAD_BUTTON_BACK = "surveyUploadButtonBack";
    public final static String SURVEY_UPLOAD_NEW_TITLE = "surveyUploadNewTitle";
    public final static String SURVEY_UPLOAD_NEW_HELP = "surveyUploadNewHelp";
    public final static String SURVEY_UPLOAD_NEW_IMAGE = "surveyUploadNewImage";
    public final static String SURVEY_UPLOAD_NEW_NAME = "surveyUploadNewName";
    public final static String SURVEY_UPLOAD_IDLE = "surveyUploadIdle";
    public final static String SURVEY_UPLOAD_INVALID_FIELD = "surveyUploadInvalidField";
    public final static String SURVEY_UPLOAD_FILE_WAITING_FOR_SIZE = "surveyUploadFileWaitingForSize";
    public final static String SURVEY_UPLOAD_FILE_SIZE_NOT_AVAIL = "surveyUploadFileSizeNotAvail";
    public final static String SURVEY_UPLOAD_FILE_LOADING = "surveyUploadFileLoading";
    public final static String SURVEY_UPLOAD_FILE_LOAD_ERROR = "surveyUploadFileLoadError";
    public final static String SURVEY_UPLOAD_FILE_PROC = "surveyUploadFileProc";
    public final static String SURVEY_UPLOAD_FILE_PROC_COMPLETE = "surveyUploadFileProcComplete";
    public final static String SURVEY_UPLOAD_FILE_PROC_ABORTED = "surveyUploadFileProcAborted";
    public final static String SURVEY_UPLOAD_FILE_PROC_ERROR = "surveyUploadFileProcError";
    public final static String SURVEY_UPLOAD_FILE_PROC_REVERT_ERR = "surveyUploadFileProcRevertErr";
    public final static String SURVEY_UPLOAD_FILE_REMOVE_ERROR = "surveyUploadFileRemoveError";
    public final static String SURVEY_UPLOAD_TAP_TO_CANCEL = "surveyUploadTapToCancel";
    public final static String SURVEY_UPLOAD_TAP_TO_RETRY = "surveyUploadTapToRetry";
    public final static String SURVEY_UPLOAD_TAP_TO_UNDO = "surveyUploadTapToUndo";
    public final static String SURVEY_UPLOAD_FILE_TYPE_NOT_ALLOWED = "surveyUploadFileTypeNotAllowed";
    public final static String SURVEY_UPLOAD_MAX_FILE_SIZE_EXCEEDED = "surveyUploadMaxFileSizeExceeded";
    public final static String SURVEY_UPLOAD_MAX_FILE_SIZE = "surveyUploadMaxFileSize";
    /**
     * SAVE_AND_BACK, SAVE_TEXT and SAVE_IMAGE_BUTTON break the SURVEY_UPLOAD_ and SURVEY_COMEBACK_
     * prefixes around them, but their values follow the same camel-case rule.
     */
    public final static String SAVE_AND_BACK = "saveAndBack";
    public final static String SAVE_TEXT = "saveText";
    public final static String SAVE_IMAGE_BUTTON = "saveImageButton";
    /**
     * The seven SURVEY_COMEBACK_ keys each take the camel-case form of their name, e.g.
     * "surveyComebackEmailSubject".
     */
    public final static String SURVEY_COMEBACK_HELP = "surveyComebackHelp";
    public final static String SURVEY_COMEBACK_EMAIL = "surveyComebackEmail";
    public final static String SURVEY_COMEBACK_EMAIL_SUBJECT = "surveyComebackEmailSubject";
    public final static String SURVEY_COMEBACK_EMAIL_BODY = "surveyComebackEmailBody";
    public final static String SURVEY_COMEBACK_LINK_SENT = "surveyComebackLinkSent";
    public final static String SURVEY_COMEBACK_SEND_BUTTON = "surveyComebackSendButton";
    public final static String SURVEY_COMEBACK_INVALID_EMAIL = "surveyComebackInvalidEmail";
    /**
     * SURVEY_LOGIN_INVITEE_ID and SURVEY_LOGIN_INVITEE_ID_KEY are separate keys whose values
     * differ only by the trailing "Key".
     */
    public final static String SURVEY_LOGIN_INVITEE_ID = "surveyLoginInviteeId";
    public final static String SURVEY_LOGIN_INVITEE_ID_KEY = "surveyLoginInviteeIdKey";
    /**
     * SURVEY_LOGIN_PASSWORD, SURVEY_LOGIN_PASSWORD_HELP and the plain PASSWORD key below have
     * three different values.
     */
    public final static String SURVEY_LOGIN_PASSWORD = "surveyLoginPassword";
    public final static String SURVEY_LOGIN_RESPONDENT_ID = "surveyLoginRespondentId";
    public final static String SURVEY_LOGIN_TICKET = "surveyLoginTicket";
    public final static String SURVEY_LOGIN_BUTTON = "surveyLoginButton";
    public final static String SURVEY_LOGIN_RETURN_HELP = "surveyLoginReturnHelp";
    public final static String SURVEY_LOGIN_PASSWORD_HELP = "surveyLoginPasswordHelp";
    public final static String SURVEY_LOGIN_INVITEE_HELP = "surveyLoginInviteeHelp";

    /**
     * The value reads "dislpayQuestionNo", with the letters in that order, so a literal spelled
     * like the constant's name is a different key; going through the constant keeps both sides
     * matching.
     */
    public final static String DISPLAY_QUESTION_NO = "dislpayQuestionNo";

    public final static String VALIDATION_TYPE = "validationType";
    public final static String AUTHENTICATION_TYPE = "authenticationType";
    public final static String PASSWORD = "password";
    public final static String ANONYMITY_TYPE = "anonymityType";
    /**
     * Only the key is defined here; this class neither loads nor checks the class name stored
     * under it.
     */
    public final static String AUTH_PLUGIN_CLASS_NAME = "authPluginClassName";

    public final static String MULT_SUBM_CHECK_TYPE = "multSubmCheckType";
    /**
     * POLL_HTML_DEFAULT_STYLE and POLL_HTML_STYLE are separate keys, and both values keep "HTML"
     * in capitals; POLL_TEMPLATE_NAME near the end is another poll key.
     */
    public final static String POLL_HTML_DEFAULT_STYLE = "pollHTMLDefaultStyle";
    public final static String POLL_HTML_STYLE = "pollHTMLStyle";
    public final static String POLL_ACTION = "pollAction";
    public final static String POLL_RESULT_TYPE = "pollResultType";
    public final static String POLL_SEE_RESULT = "pollSeeResult";
    public final static String POLL_TOTAL_COUNT_TEXT = "pollTotalCountText";

    /**
     * TRANSLATOR heads four translator keys for id, key, name and email; TRANSLATION_CSS_URL above
     * uses a different stem.
     */
    public final static String TRANSLATOR = "translator";
    public final static String TRANSLATOR_ID = "translatorId";
    public final static String TRANSLATOR_KEY = "translatorKey";
    public final static String TRANSLATOR_NAME = "translatorName";
    public final static String TRANSLATOR_EMAIL = "translatorEmail";

    // ========== Question elements ==========
    public final static String QUESTION = "question";

    /**
     * QUESTION_NO is "questionNo", while Q_NO in the respondent section is the short "qNo";
     * BRANCH_QUESTION_NO, LAST_QUESTION_NO and QUOTA_QUESTION_NUMBER are further separate keys.
     */
    public final static String QUESTION_NO = "questionNo";
    public final static String QUESTION_TYPE = "questionType";
    public final static String QUESTION_TEXT = "questionText";
    /**
     * RATING_LEVELS, RATING_START_LEVEL and RATING_LABELS are independent keys;
     * RATING_OPTION_POSITION under BRANCH_RATING is another.
     */
    public final static String RATING = "rating";
    public final static String RATING_LEVELS = "ratingLevels";
    public final static String RATING_START_LEVEL = "ratingStartLevel";
    public final static String RATING_LABELS = "ratingLabels";
    public final static String MIN_TEXT = "minText";
    public final static String MAX_TEXT = "maxText";
    /**
     * The value begins with capital "NA" ("NALabel"), as NA_ON does with "NAOn".
     */
    public final static String NA_LABEL = "NALabel";
    /**
     * DATA_VAR, OTHER_DATA_VAR and FREE_TEXT_DATA_VAR are three keys sharing the "DataVar" ending.
     */
    public final static String DATA_VAR = "dataVar";
    public final static String OTHER_DATA_VAR = "otherDataVar";
    public final static String FREE_TEXT_DATA_VAR = "freeTextDataVar";
    /**
     * NUMERIC and NUMERIC_TYPE belong to questions; NUMERIC_PRECISION in the report section and
     * RESPONSE_NUMERIC among respondents are other keys.
     */
    public final static String NUMERIC = "numeric";
    public final static String NUMERIC_TYPE = "numericType";
    public final static String PREFIX_LABEL = "prefixLabel";
    public final static String POSTFIX_LABEL = "postfixLabel";
    public final static String FIELD_SIZE = "fieldSize";
    /**
     * MULTIPLE, MULTIPLE_ON and MULTIPLE_COLUMN_COUNT are distinct; SURVEY_COLUMN_COUNT and
     * MATRIX_COLUMN_COUNT are other column-count keys.
     */
    public final static String MULTIPLE = "multiple";
    public final static String MULTIPLE_ON = "multipleOn";
    public final static String MULTIPLE_COLUMN_COUNT = "multipleColumnCount";

    /**
     * OPTION_INDEX is unrelated by value to OPTION_POSITION1, OPTION_POSITION2 and
     * CONDITION_OPTION in the report conditions.
     */
    public final static String OPTION = "option";
    public final static String OPTION_INDEX = "optionIndex";
    public final static String OPTION_TEXT = "optionText";
    public final static String LAYOUT = "layout";
    /**
     * IMAGE, IMAGE_LAYOUT, LAYOUT and QUESTION_LAYOUT are four separate values.
     */
    public final static String IMAGE = "image";
    public final static String IMAGE_LAYOUT = "imageLayout";
    public final static String HAS_FIELD = "hasField";

    /**
     * The eight DROPDOWN keys are separate; BRANCH_DROPDOWN, DROPDOWN_ITEM and RESPONSE_DROPDOWN
     * elsewhere share the stem but not the value.
     */
    public final static String DROPDOWN = "dropdown";
    public final static String DROPDOWN_LIST = "dropdownList";
    public final static String DROPDOWN_ID = "dropdownId";
    public final static String DROPDOWN_NAME = "dropdownName";
    public final static String DROPDOWN_MULTIPLE_ON = "dropdownMultipleOn";
    public final static String SORT_ON = "sortOn";
    public final static String DROPDOWN_SIZE = "dropdownSize";
    public final static String DROPDOWN_LABEL = "dropdownLabel";

    /**
     * ITEM_POSITION, ITEM_NAME and ITEM_VALUE belong to ITEM; VALUE further down is the bare
     * "value".
     */
    public final static String ITEM = "item";
    public final static String ITEM_POSITION = "itemPosition";
    public final static String ITEM_NAME = "itemName";
    public final static String ITEM_VALUE = "itemValue";

    public final static String MATRIX = "matrix";
    public final static String MATRIX_COLUMN_COUNT = "matrixColumnCount";
    public final static String MATRIX_ROW_COUNT = "matrixRowCount";
    /**
     * MATRIX_VISIBLE_ROW_COUNT and MATRIX_ROW_COUNT are separate keys.
     */
    public final static String MATRIX_VISIBLE_ROW_COUNT = "matrixVisibleRowCount";
    public final static String MATRIX_SHOW_HIDDEN_ROWS_LABEL = "matrixShowHiddenRowsLabel";

    public final static String GROUP = "group";
    public final static String GROUP_KEY = "groupKey";
    public final static String GROUP_NAME = "groupName";
    public final static String GROUP_HEADING = "groupHeading";
    /**
     * STARTX, STARTY, ENDX and ENDY have all-lower-case values such as "startx", with no capital X
     * or Y, unlike the camel-case keys around them.
     */
    public final static String STARTX = "startx";
    public final static String STARTY = "starty";
    public final static String ENDX = "endx";
    public final static String ENDY = "endy";
    public final static String GROUP_TYPE = "groupType";
    public final static String GROUP_BG_COLOR = "groupBgColor";
    public final static String ROW_ROTATION_ON = "rowRotationOn";

    /**
     * CELL ("cell"), MATRIX_CELL ("matrixCell") and CELL_RESPONSE ("cellResponse") are three
     * distinct keys.
     */
    public final static String CELL = "cell";
    public final static String COLUMN_POSITION = "columnPosition";
    public final static String ROW_POSITION = "rowPosition";
    /**
     * MATRIX_CELL_NAME and MATRIX_CELL_TYPE differ from MATRIX_CELL_LABEL and MATRIX_CELL_INTERVAL
     * in the report section.
     */
    public final static String MATRIX_CELL_NAME = "matrixCellName";
    public final static String MATRIX_CELL_TYPE = "matrixCellType";
    public final static String CELL_BG_COLOR = "cellBgColor";
    public final static String CELL_FIELD_SIZE = "cellFieldSize";
    public final static String CELL_TEXT_COLOR = "cellTextColor";
    public final static String CELL_LABEL = "cellLabel";
    public final static String CELL_HELP_TEXT = "cellHelpText";

    /**
     * DISPLAY_NO is "displayNo", a different key from DISPLAY_QUESTION_NO.
     */
    public final static String DISPLAY_NO = "displayNo";
    public final static String TEXT_BEFORE = "textBefore";
    public final static String TEXT_AFTER = "textAfter";
    public final static String QUESTION_LAYOUT = "questionLayout";
    public final static String RELATION_KEY = "relationKey";
    /**
     * The five FREE_TEXT_ keys sit together; FREE_TEXT_DATA_VAR above and RESPONSE_FREE_TEXT among
     * respondents are separate.
     */
    public final static String FREE_TEXT_ON = "freeTextOn";
    public final static String FREE_TEXT_COLUMNS = "freeTextColumns";
    public final static String FREE_TEXT_ROWS = "freeTextRows";
    public final static String FREE_TEXT_LABEL = "freeTextLabel";
    public final static String FREE_TEXT_MAX_LENGTH = "freeTextMaxLength";

    public final static String WEIGHT = "weight";
    /**
     * UPLOAD_TYPE and UPLOAD_TYPES differ only by the trailing "s", so a typo between them still
     * yields a valid but different key.
     */
    public final static String UPLOAD_TYPE = "uploadType";
    public final static String UPLOAD_TYPES = "uploadTypes";
    public final static String UPLOAD_FILE_COUNT_LIMIT = "uploadFileCountLimit";
    public final static String UPLOAD_FILE_INSTRUCTIONS = "uploadFileInstructions";
    public final static String ANSWER_ROTATION = "answerRotation";
    public final static String HIDDEN_QUESTION = "hiddenQuestion";

    public final static String TAG_FIELD = "tagField";
    public final static String TAG_FIELD_TYPE = "tagFieldType";
    /**
     * TAG_FIELD_POSITION is a different key from OPTION_TAG_FIELD_POSITION in the report
     * conditions.
     */
    public final static String TAG_FIELD_POSITION = "tagFieldPosition";
    public final static String TAG_FIELD_SIZE = "tagFieldSize";
    public final static String TAG_ID = "tagId";

    public final static String VALIDATOR = "validator";
    public final static String TARGET_TYPE = "targetType";
    public final static String VALIDATOR_TYPE = "validatorType";
    /**
     * There are four numbered target-index keys plus LONG_TARGET_INDEX; QUOTA_TARGET_INDEX1 and
     * QUOTA_TARGET_INDEX2 are separate keys.
     */
    public final static String TARGET_INDEX1 = "targetIndex1";
    public final static String TARGET_INDEX2 = "targetIndex2";
    public final static String TARGET_INDEX3 = "targetIndex3";
    public final static String TARGET_INDEX4 = "targetIndex4";
    public final static String LONG_TARGET_INDEX = "longTargetIndex";
    /**
     * QuestionTagFixer.bindTagFields sets a validator's target id from a tag field string only
     * while it is null; this constant only names the key "targetId".
     */
    public final static String TARGET_ID = "targetId";
    /**
     * LONG_VALUE1, LONG_VALUE2, DOUBLE_VALUE1 and DOUBLE_VALUE2 differ from the OPTION_*_VALUE
     * keys in report conditions and from the MIN_ and MAX_ keys under BRANCH_NUMERIC.
     */
    public final static String LONG_VALUE1 = "longValue1";
    public final static String LONG_VALUE2 = "longValue2";
    public final static String TEXT_VALUE = "textValue";
    public final static String BIG_TEXT_VALUE = "bigTextValue";
    public final static String DOUBLE_VALUE1 = "doubleValue1";
    public final static String DOUBLE_VALUE2 = "doubleValue2";
    /**
     * DESCRIPTION has the same value, "description", as ELEMENT_DESCRIPTION in the report section.
     */
    public final static String DESCRIPTION = "description";
    public final static String ERROR_MESSAGE = "errorMessage";

    /**
     * The attribute, name and value triple repeats for USER_ATTRIBUTE, ATTRIBUTE, REPORT_TEXT and
     * RAW_DATA_SETTING, each with its own values.
     */
    public final static String VALIDATOR_ATTRIBUTE = "validatorAttribute";
    public final static String VALIDATOR_ATTRIBUTE_NAME = "validatorAttributeName";
    public final static String VALIDATOR_ATTRIBUTE_VALUE = "validatorAttributeValue";

    public final static String VERIFY_CONDITIONS = "verifyConditions";
    /**
     * IS_QUEST_UP_TO_DATE, IS_SECT_UP_TO_DATE, IS_ATTR_UP_TO_DATE and IS_UP_TO_DATE are four
     * distinct keys.
     */
    public final static String IS_QUEST_UP_TO_DATE = "isQuestUpToDate";

    /**
     * FROM_QUESTION and TO_QUESTION belong with SURVEY_PAGE and PAGE_NO.
     */
    public final static String SURVEY_PAGE = "surveyPage";
    public final static String PAGE_NO = "pageNo";
    public final static String FROM_QUESTION = "fromQuestion";
    public final static String TO_QUESTION = "toQuestion";

    public final static String PAGE_BREAK = "pageBreak";
    public final static String TITLE = "title";
    public final static String TITLE_BG_COLOR = "titleBgColor";

    public final static String RANDOM_QUESTION_ORDER = "randomQuestionOrder";

    public final static String USER_ATTRIBUTE = "userAttribute";
    public final static String USER_ATTRIBUTE_NAME = "userAttributeName";
    public final static String USER_ATTRIBUTE_VALUE = "userAttributeValue";

    public final static String SECTION_TEXT = "sectionText";
    /**
     * INDEX is the bare "index", distinct from OPTION_INDEX and QUOTA_INDEX.
     */
    public final static String INDEX = "index";
    public final static String IS_SECT_UP_TO_DATE = "isSectUpToDate";

    public final static String BRANCH = "branch";
    public final static String BRANCH_TITLE = "branchTitle";
    public final static String BRANCH_CONDITION = "branchCondition";
    public final static String ACTION_TYPE = "actionType";
    public final static String BRANCH_REDIRECT_URL = "branchRedirectUrl";
    public final static String LAST_QUESTION_NO = "lastQuestionNo";
    public final static String BRANCH_QUESTION_NO = "branchQuestionNo";
    public final static String BRANCH_TYPE = "branchType";
    /**
     * FORMULA and FORMULA_ID are separate keys.
     */
    public final static String FORMULA = "formula";
    public final static String FORMULA_ID = "formulaId";

    public final static String BRANCH_RATING = "branchRating";
    public final static String NA_ON = "NAOn";
    public final static String RATING_OPTION_POSITION = "ratingOptionPosition";

    /**
     * BRANCH_NUMERIC has long and double pairs for its minimum and maximum.
     */
    public final static String BRANCH_NUMERIC = "branchNumeric";
    public final static String MIN_LONG_VALUE = "minLongValue";
    public final static String MAX_LONG_VALUE = "maxLongValue";
    public final static String MIN_DOUBLE_VALUE = "minDoubleValue";
    public final static String MAX_DOUBLE_VALUE = "maxDoubleValue";

    public final static String BRANCH_MULTIPLE = "branchMultiple";
    public final static String OPTION_COUNT = "optionCount";
    public final static String MULTIPLE_OPTION_POSITION = "multipleOptionPosition";

    public final static String BRANCH_DROPDOWN = "branchDropdown";
    public final static String DROPDOWN_ITEM = "dropdownItem";

    /**
     * COL and ROW have the short values "col" and "row", unlike COLUMN_POSITION and ROW_POSITION
     * under CELL.
     */
    public final static String BRANCH_MATRIX = "branchMatrix";
    public final static String MATRIX_CELL = "matrixCell";
    public final static String COL = "col";
    public final static String ROW = "row";

    public final static String CHILD_SURVEY = "childSurvey";

    // isUpToDateXXX:
    public final static String IS_ATTR_UP_TO_DATE = "isAttrUpToDate";
    public final static String IS_UP_TO_DATE = "isUpToDate";

    // ========== Start: Resources ==========
    public final static String RESOURCE_HEADER = "resource_header";
    /**
     * RESOURCE_HEADER and RESOURCE_FOOTER use snake-case values ("resource_header",
     * "resource_footer"), while the id, name and text keys below them are camel case.
     */
    public final static String HEADER_ID = "headerId";
    public final static String HEADER_NAME = "headerName";
    public final static String HEADER_TEXT = "headerText";

    /**
     * The footer trio of id, name and text mirrors the header trio.
     */
    public final static String RESOURCE_FOOTER = "resource_footer";
    public final static String FOOTER_ID = "footerId";
    public final static String FOOTER_NAME = "footerName";
    public final static String FOOTER_TEXT = "footerText";
    // ========== End: Resources ==========

    // ========== Start: Reports ==========
    public final static String REPORT = "report";
    public final static String REPORT_NAME = "reportName";
    /**
     * POLL_REPORT and REPORT are separate keys.
     */
    public final static String POLL_REPORT = "pollReport";
    public final static String ATTRIBUTE = "attribute";
    public final static String ATTRIBUTE_NAME = "attributeName";
    public final static String ATTRIBUTE_VALUE = "attributeValue";
    public final static String INCLUDE_INCOMPLETE = "includeIncomplete";
    public final static String CACHE_ON = "cacheOn";
    public final static String AVAILABLE_FOR_RESPONDENTS = "availableForRespondents";
    /**
     * The value keeps the name's spelling, ending in "Periode".
     */
    public final static String RECALCULATING_PERIODE = "recalculatingPeriode";

    public final static String REPORT_LANGUAGE = "reportLanguage";
    public final static String REPORT_TEMPLATE = "reportTemplate";

    public final static String DRILLDOWNS_ENABLED = "drilldownsEnabled";
    /**
     * The value keeps "TOC" in capitals: "showTOC".
     */
    public final static String SHOW_TOC = "showTOC";
    /**
     * HEADING has the same value, "heading", as ELEMENT_HEADING below.
     */
    public final static String HEADING = "heading";
    /**
     * REPORT_HEADER and REPORT_FOOTER are distinct from HEADER, FOOTER and the resource keys.
     */
    public final static String REPORT_HEADER = "reportHeader";
    public final static String REPORT_FOOTER = "reportFooter";
    public final static String REPORT_TEXT = "reportText";
    public final static String REPORT_TEXT_NAME = "reportTextName";
    public final static String REPORT_TEXT_VALUE = "reportTextValue";

    public final static String RAW_DATA_SETTING = "rawDataSetting";
    public final static String RAW_DATA_SETTING_NAME = "rawDataSettingName";
    public final static String RAW_DATA_SETTING_VALUE = "rawDataSettingValue";

    public final static String REPORT_QUESTION_LABEL = "reportQuestionLabel";
    public final static String LABEL = "label";
    public final static String MAPPING_ID = "mappingId";
    public final static String INTERVAL = "interval";
    /**
     * INTERVAL and INTERVALS differ only by the trailing "s"; intext and matrix-cell labels and
     * intervals have their own keys.
     */
    public final static String INTERVALS = "intervals";
    public final static String INTEXT_LABEL = "intextLabel";
    public final static String INTEXT_INTERVAL = "intextInterval";
    public final static String MATRIX_CELL_LABEL = "matrixCellLabel";
    public final static String MATRIX_CELL_INTERVAL = "matrixCellInterval";
    public final static String MATRIX_GROUP_LABEL = "matrixGroupLabel";

    public final static String REPORT_ELEMENT = "reportElement";
    public final static String REPORT_ELEMENT_NAME = "reportElementName";
    /**
     * ELEMENT_HEADING equals HEADING and ELEMENT_DESCRIPTION equals DESCRIPTION, so code comparing
     * values cannot tell which constant produced a key; both resolve to one string.
     */
    public final static String ELEMENT_HEADING = "heading";
    public final static String ELEMENT_DESCRIPTION = "description";
    public final static String NUMERIC_PRECISION = "numericPrecision";
    public final static String SHOW_SECTION_TEXT = "showSectionText";
    public final static String ALL_QUESTIONS = "allQuestions";
    /**
     * REPORT_TYPES is plural; PLUGIN_REPORT_TYPE is a separate singular key.
     */
    public final static String REPORT_TYPES = "reportTypes";
    public final static String PLUGIN_REPORT_TYPE = "pluginReportType";

    public final static String REPORT_ELEMENT_QUESTION = "reportElementQuestion";
    public final static String ELEMENT_ATTRIBUTES = "elementAttributes";
    /**
     * BARCHART_ATTRIBUTES and PIECHART_ATTRIBUTES are distinct from ELEMENT_ATTRIBUTES.
     */
    public final static String BARCHART_ATTRIBUTES = "barchartAttributes";
    public final static String PIECHART_ATTRIBUTES = "piechartAttributes";

    public final static String REPORT_FILTER = "reportFilter";
    public final static String REPORT_FILTER_NAME = "reportFilterName";
    public final static String REPORT_FILTER_TYPE = "reportFilterType";

    public final static String QUESTION_CONDITION = "questionCondition";
    public final static String CONDITION_NAME = "conditionName";
    public final static String CONDITION_TYPE = "conditionType";
    public final static String CONDITION_QUESTION = "conditionQuestion";
    public final static String CONDITION_FILTER_ARRAY = "conditionFilterArray";
    public final static String CONDITION_OPTION = "conditionOption";
    /**
     * These numbered pairs, for double values, long values and positions, each end in 1 or 2.
     */
    public final static String OPTION_DOUBLE_VALUE1 = "optionDoubleValue1";
    public final static String OPTION_DOUBLE_VALUE2 = "optionDoubleValue2";
    public final static String OPTION_LONG_VALUE1 = "optionLongValue1";
    public final static String OPTION_LONG_VALUE2 = "optionLongValue2";
    public final static String OPTION_POSITION1 = "optionPosition1";
    public final static String OPTION_POSITION2 = "optionPosition2";
    public final static String OPTION_TAG_FIELD_POSITION = "optionTagFieldPosition";
    public final static String OPTION_TEXT_VALUE = "optionTextValue";
    // ========== End: Reports ==========

    // ========== Start: Respondents ==========
    public final static String RESPONDENT = "respondent";
    public final static String ENTRY_DATE = "entryDate";
    public final static String COMPLETED_DATE = "completedDate";

    public final static String RESPONSE = "response";
    /**
     * Q_NO is the short "qNo", distinct from QUESTION_NO.
     */
    public final static String Q_NO = "qNo";

    public final static String RESPONSE_ESSAY = "responseEssay";

    /**
     * POS and VALUE have the short values "pos" and "value".
     */
    public final static String POS = "pos";
    public final static String VALUE = "value";

    public final static String RESPONSE_RATING = "responseRating";
    public final static String RESPONSE_NUMERIC = "responseNumeric";
    public final static String RESPONSE_DROPDOWN = "responseDropdown";
    public final static String RESPONSE_DATE = "responseDate";

    public final static String RESPONSE_MULTIPLE = "responseMultiple";
    public final static String CHOICE = "choice";

    public final static String RESPONSE_MATRIX = "responseMatrix";
    public final static String CELL_RESPONSE = "cellResponse";

    public final static String RESPONSE_FREE_TEXT = "responseFreeText";

    /**
     * The value equals Boolean.toString(true), and Boolean.parseBoolean reads it as true;
     * parseBoolean ignores case, but String.equals against this constant does not.
     */
    public final static String TRUE_VALUE = "true";
    // ========== End: Respondents ==========

    public final static String REPORT_CONTENT = "reportContent";

    public final static String QUESTION_CONTENT = "questionContent";

    /**
     * This and the later piping, quota and font members are declared "public static final" rather
     * than "final static"; Java treats both orders the same.
     */
    public static final String PIPING = "piping";
    public static final String PIPING_NAME = "pipingName";
    public static final String PIPING_TYPE = "pipingType";
    public static final String SOURCE_TYPE = "sourceType";
    public static final String QUESTION_SOURCE_TYPE = "questionSourceType";
    public static final String INTEXT_ELEMENT_NAME = "intextElementName";
    /**
     * Only the key is defined here; the delimiter character itself is not set in this class.
     */
    public static final String MULTIPLE_VALUE_DELIMITER = "multipleValueDelimiter";
    public static final String INVITEE_DATA_TYPE = "inviteeDataType";
    public static final String INVITEE_DATA_NAME = "inviteeDataName";
    public static final String FIXED_VALUE = "fixedValue";
    /**
     * The value starts with capital "URL": "URLParamName".
     */
    public static final String URL_PARAM_NAME = "URLParamName";
    public static final String POLL_TEMPLATE_NAME = "pollTemplateName";

    /**
     * The ten QUOTA keys sit together.
     */
    public static final String QUOTA = "quota";
    public static final String QUOTA_LIST = "quotaList";
    public static final String QUOTA_LIMIT = "quotaLimit";
    public static final String QUOTA_INDEX = "quotaIndex";
    public static final String QUOTA_GROUP_NAME = "quotaGroupName";
    public static final String QUOTA_GROUP_INDEX = "quotaGroupIndex";
    public static final String QUOTA_QUESTION_NUMBER = "quotaQuestionNumber";
    public static final String QUOTA_TYPE = "quotaType";
    public static final String QUOTA_TARGET_INDEX1 = "quotaTargetIndex1";
    public static final String QUOTA_TARGET_INDEX2 = "quotaTargetIndex2";
    public static final String EXPORTED_OPINIO_VERSION = "exportedOpinioVersion";
    
    /**
     * CUSTOM_FONT differs from FONT, and CUSTOM_FONT_URL's value is "customFontUrl" with "Url" in
     * mixed case, unlike CSS_URL and URL_PARAM_NAME.
     */
    public static final String CUSTOM_FONT = "customFont";
    public static final String CUSTOM_FONT_URL = "customFontUrl";
}
