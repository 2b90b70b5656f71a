/*
 * Defines one shared string constant per tag name used in surveys and translations, so every piece
 * of code that reads or writes a tag refers to the same exact literal. The class has no state and
 * no methods, and only the string values matter to whoever compares tags. A constant's name can be
 * changed without effect on those values, but changing a value changes the tag string at every
 * place the constant is used.
 */
package com.bridalix.survey.business;

/**
 * A class which defines constants with the tag names used in surveys 
 * and translations.
 */
public class SurveyTagNames
{
    /**
     * Values follow no single spelling style: some are spaced lower case ("bg color"), some
     * camelCase ("windowTitle"), some mixed ("afterSurveytag"), and some have upper-case words
     * ("CSS URL"). Copy each value exactly and never rebuild it from the constant's name.
     */
    public static final String AFTER_SURVEY_TAG				= "afterSurveytag";
    /**
     * ATTR_UP_TO_DATE writes "uptodate" as one word, while UP_TO_DATE further down uses "up to
     * date", so the two are different strings despite the similar names.
     */
    public static final String ATTR_UP_TO_DATE				= "attr uptodate";
    public static final String AUTH_PLUGIN_CLASS			= "auth plugin class";
    public static final String AUTH_TYPE					= "auth type";
    public static final String BACK_BUTTON					= "back button";
    /**
     * Several values shorten the constant name differently: BACK_IMAGE is "back im", FINISH_IMAGE
     * is "fnsh im" and NEXT_IMAGE is "nxt im".
     */
    public static final String BACK_IMAGE					= "back im";
    public static final String BACK_TEXT					= "back txt";
    public static final String BEFORE_SURVEY_TAG			= "beforeSurveytag";
    public static final String BG_COLOR						= "bg color";
    public static final String BG_IMAGE						= "bg image";
    public static final String BRANCHING_TYPE				= "branching type";
    /**
     * CANCEL_BUTTON is camelCase ("cancelButton"), while BACK_BUTTON just above is spaced ("back
     * button").
     */
    public static final String CANCEL_BUTTON				= "cancelButton";
    public static final String COL_COUNT					= "col count";	
    public static final String CREATED_BY					= "created by";
    public static final String CREATED_DATE					= "created date";
    public static final String CSS_URL						= "CSS URL";
    public static final String CUSTOM_ID					= "customId";
    public static final String D_Q_NO						= "d qNo";
    public static final String FILTER_ARRAY					= "filter array";
    public static final String FINISH_TEXT					= "finish txt";
    public static final String FINISH_IMAGE					= "fnsh im";
    public static final String FONT							= "font";
    public static final String FONT_COLOR					= "font color";
    public static final String FONT_SIZE					= "font size";
    public static final String FOOTER						= "footer";
    public static final String FORM_WIDTH					= "form width";
    public static final String HEADER						= "header";
    /**
     * TABLET_HEADER and MOBILE_HEADER are placed next to HEADER instead of in alphabetical order,
     * and their values are camelCase while HEADER's value is plain "header".
     */
    public static final String TABLET_HEADER				= "tabletHeader";
    public static final String MOBILE_HEADER				= "mobileHeader";
    public static final String INV_ANONYM					= "inv anonym";
    public static final String LANGUAGE_CODE				= "language code";
    public static final String LANGUAGE_SWITCH_TYPE			= "language switch type";
    public static final String LAST_UPDATED					= "last updated";
    public static final String LOGIN						= "login";
    public static final String MAX_RESP						= "max resp";
    public static final String MULT_SUBM					= "mult subm";
    public static final String MULT_SUBM_CHECK_TYPE			= "mult subm check type";
    public static final String NEXT_TEXT					= "next txt";
    public static final String NEXT_IMAGE					= "nxt im";
    public static final String POLL_ACTION 					= "poll action";
    public static final String POLL_HTML_DEFSTYLE 			= "poll html defstyle";
    public static final String POLL_REPORT_ID 				= "poll reportId";
    public static final String POLL_RESULT_TYPE 			= "poll result type";
    public static final String POLL_SEE_RESULT 				= "poll see result";
    public static final String POLL_SHOW_TYPE 				= "poll showType";
    public static final String POLL_STYLE_CUSTOM 			= "poll style custom";
    public static final String POLL_TOTAL_TEXT 				= "poll total text";
    public static final String PREVENT_METH					= "prevent meth";
    public static final String PROGRESS_BAR					= "progr bar";
    public static final String PROGRESS_BAR_TEXT			= "progr bar txt";
    public static final String P							= "p";
    public static final String REDIRECT_ADDR				= "redir addr";
    public static final String REDIRECT_AFTER				= "redir after";
    public static final String REDIRECT_TYPE				= "redir type";
    /**
     * SAVE_BACK is the only value here written with an underscore. The neighbouring SAVE_IMAGE and
     * SAVE_TEXT use spaces.
     */
    public static final String SAVE_BACK					= "save_back";
    public static final String SAVE_IMAGE					= "save im";
    public static final String SAVE_TEXT					= "save txt";
    public static final String START_DATE					= "start date";
    public static final String START_IMAGE					= "start im";
    public static final String START_TEXT					= "start txt";
    public static final String STOP_DATE					= "stop date";
    public static final String STORE_OPDATA					= "store opdata";
    public static final String STORE_PAGE_RESPONSE			= "store page response";
    /**
     * From here to the end of the upload block, the comeback, login and upload texts use camelCase
     * values that begin with "survey", unlike the spaced setting names above them.
     */
    public static final String SURVEY_COMEBACK_EMAIL         = "surveyComebackEmail";
    public static final String SURVEY_COMEBACK_EMAIL_BODY    = "surveyComebackEmailBody";
    public static final String SURVEY_COMEBACK_EMAIL_SUBJECT = "surveyComebackEmailSubject";
    public static final String SURVEY_COMEBACK_HELP          = "surveyComebackHelp";
    public static final String SURVEY_COMEBACK_INVALID_EMAIL = "surveyComebackInvalidEmail";
    public static final String SURVEY_COMEBACK_LINK_SENT     = "surveyComebackLinkSent";
    public static final String SURVEY_COMEBACK_SEND_BUTTON   = "surveyComebackSendButton";
    public static final String SURVEY_HEADING				= "survey heading";
    public static final String SURVEY_LOGIN_BUTTON          = "surveyLoginButton";
    public static final String SURVEY_LOGIN_INVITEE_HELP    = "surveyLoginInviteeHelp";
    public static final String SURVEY_LOGIN_INVITEE_ID      = "surveyLoginInviteeId";
    public static final String SURVEY_LOGIN_INVITEE_ID_KEY  = "surveyLoginInviteeIdKey";
    public static final String SURVEY_LOGIN_PASSWORD        = "surveyLoginPassword";
    public static final String SURVEY_LOGIN_PASSWORD_HELP   = "surveyLoginPasswordHelp";
    public static final String SURVEY_LOGIN_RESPONDENT_ID   = "surveyLoginRespondentId";
    public static final String SURVEY_LOGIN_RETURN_HELP     = "surveyLoginReturnHelp";
    public static final String SURVEY_LOGIN_TICKET          = "surveyLoginTicket";
    public static final String SURVEY_TEMPLATE_NAME			= "survey template name";
    public static final String SURVEY_UPLOAD_BUTTON_BACK     = "surveyUploadButtonBack";
    public static final String SURVEY_UPLOAD_BUTTON_CLOSE    = "surveyUploadButtonClose";
    public static final String SURVEY_UPLOAD_BUTTON_SELECT   = "surveyUploadButtonSelect";
    public static final String SURVEY_UPLOAD_BUTTON_START    = "surveyUploadButtonStart";
    public static final String SURVEY_UPLOAD_BUTTON_UPLOAD   = "surveyUploadButtonUpload";
    public static final String SURVEY_UPLOAD_DENIED          = "surveyUploadDenied";
    public static final String SURVEY_UPLOAD_FILE_NOT_FOUND  = "surveyUploadFileNotFound";
    public static final String SURVEY_UPLOAD_IMAGES_ONLY     = "surveyUploadImagesOnly";
    public static final String SURVEY_UPLOAD_IMAGE_NAME      = "surveyUploadImageName";
    public static final String SURVEY_UPLOAD_NEW_HELP        = "surveyUploadNewHelp";
    public static final String SURVEY_UPLOAD_NEW_IMAGE       = "surveyUploadNewImage";
    public static final String SURVEY_UPLOAD_NEW_NAME        = "surveyUploadNewName";
    public static final String SURVEY_UPLOAD_NEW_TITLE       = "surveyUploadNewTitle";
    public static final String SURVEY_UPLOAD_SELECT_HELP     = "surveyUploadSelectHelp";
    public static final String SURVEY_UPLOAD_SELECT_LABEL    = "surveyUploadSelectLabel";
    public static final String SURVEY_UPLOAD_SELECT_TITLE    = "surveyUploadSelectTitle";
    public static final String SURVEY_UPLOAD_TOO_BIG         = "surveyUploadTooBig";
    
    /**
     * This group of upload status texts is kept apart from the alphabetical upload list above it.
     * Its values keep the same "surveyUpload" prefix.
     */
    public static final String SURVEY_UPLOAD_IDLE   		 = "surveyUploadIdle";
    public static final String SURVEY_UPLOAD_INVALID_FIELD   = "surveyUploadInvalidField";
    public static final String SURVEY_UPLOAD_FILE_WAITING_FOR_SIZE   		 = "surveyUploadFileWaitingForSize";
    public static final String SURVEY_UPLOAD_FILE_SIZE_NOT_AVAIL   		 = "surveyUploadFileSizeNotAvail";
    public static final String SURVEY_UPLOAD_FILE_LOADING   		 = "surveyUploadFileLoading";
    public static final String SURVEY_UPLOAD_FILE_LOAD_ERROR   		 = "surveyUploadFileLoadError";
    public static final String SURVEY_UPLOAD_FILE_PROC   		 = "surveyUploadFileProc";
    public static final String SURVEY_UPLOAD_FILE_PROC_COMPLETE   		 = "surveyUploadFileProcComplete";
    public static final String SURVEY_UPLOAD_FILE_PROC_ABORTED   		 = "surveyUploadFileProcAborted";
    public static final String SURVEY_UPLOAD_FILE_PROC_ERROR   		 = "surveyUploadFileProcError";
    public static final String SURVEY_UPLOAD_FILE_PROC_REVERT_ERR   		 = "surveyUploadFileProcRevertErr";
    public static final String SURVEY_UPLOAD_FILE_REMOVE_ERROR   		 = "surveyUploadFileRemoveError";
    public static final String SURVEY_UPLOAD_TAP_TO_CANCEL   		 = "surveyUploadTapToCancel";
    public static final String SURVEY_UPLOAD_TAP_TO_RETRY   		 = "surveyUploadTapToRetry";
    public static final String SURVEY_UPLOAD_TAP_TO_UNDO   		 = "surveyUploadTapToUndo";
    
    public static final String SURVEY_UPLOAD_FILE_TYPE_NOT_ALLOWED = "surveyUploadFileTypeNotAllowed";
    public static final String SURVEY_UPLOAD_MAX_FILE_SIZE_EXCEED = "surveyUploadMaxFileSizeExceed";
    public static final String SURVEY_UPLOAD_MAX_FILE_SIZE = "surveyUploadMaxFileSize";

    public static final String TEMPLATE						= "template";
    public static final String THANK_YOU					= "thank you";
    public static final String TITLE_COLOR					= "title color";
    public static final String TITLE_FONT					= "title font";
    public static final String TITLE_FONT_SIZE				= "title font size";
    /**
     * TRANSLATION_CSS_URL ("translation CSS URL") is a different key from CSS_URL ("CSS URL"),
     * even though the translation value ends in the same words.
     */
    public static final String TRANSLATION_CSS_URL			= "translation CSS URL";
    public static final String TRANSLATOR_EMAIL				= "translator email";
    public static final String TRANSLATOR_ID				= "translator id";
    public static final String TRANSLATOR_KEY				= "translator key";
    public static final String TRANSLATOR_NAME 				= "translator name";
    public static final String UPLOAD_SIZE					= "upload size";
    public static final String UP_TO_DATE					= "up to date";
    public static final String VAL_TYPE						= "val type";
    public static final String WINDOW_TITLE					= "windowTitle";

}
