/*
 * Applies the texts submitted from the survey-text editing form to a SurveyProxy, and checks their
 * lengths first. populateSurvey fills the survey-level texts and the SurveyTexts store, then each
 * section, then each question. Sections and questions are edited as clones, and a clone is written
 * back through the proxy only when it differs from the original. Field names come from
 * EditSurveyTextHTMLUtils, so filling and checking must pass the same arguments as the page that
 * rendered the form. getTrimmedParameter is the shared reader: an absent field leaves a value
 * unchanged, and a blank one becomes a marker.
 */
package com.bridalix.survey.view.admin.survey;

import com.bridalix.survey.business.LockException;
import com.bridalix.survey.business.Dropdown;
import com.bridalix.survey.business.DropdownItem;
import com.bridalix.survey.business.Invitee;
import com.bridalix.survey.business.PipingStringList;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.QuestionDropdown;
import com.bridalix.survey.business.QuestionMatrix;
import com.bridalix.survey.business.QuestionMatrixCell;
import com.bridalix.survey.business.QuestionMatrixGroup;
import com.bridalix.survey.business.QuestionMultiple;
import com.bridalix.survey.business.QuestionMultipleOption;
import com.bridalix.survey.business.QuestionNumeric;
import com.bridalix.survey.business.QuestionRating;
import com.bridalix.survey.business.QuestionTagField;
import com.bridalix.survey.business.RespondentsExistException;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.SurveySection;
import com.bridalix.survey.business.SurveySecurityException;
import com.bridalix.survey.business.SurveyTexts;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.business.Validator;
import com.bridalix.survey.persistence.PersistenceException;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.util.OptionBean;
import com.bridalix.survey.view.util.Util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

/**
 * Utility methods for editing survey texts.
 *
 */
public class EditSurveyTextUtils {
    
    /**
     * Shared by every static method here. The populate methods log their progress at debug level,
     * and hasSurveyChanged logs at info level when it detects a stale page.
     */
    protected static Logger log = Logger.getLogger(EditSurveyTextUtils.class.getName());

    /**
     * These values are request parameter names. populateSurveyAttributes reads them and
     * getSurveyTextLabels keys labels by them, so changing a value also means renaming the form
     * field.
     */
    protected static final String SURVEY_LOGIN_INVITEE_HELP = "surveyLoginInviteeHelp";
    protected static final String SURVEY_LOGIN_PASSWORD_HELP = "surveyLoginPasswordHelp";
    protected static final String SURVEY_LOGIN_RETURN_HELP = "surveyLoginReturnHelp";
    protected static final String SURVEY_LOGIN_BUTTON = "surveyLoginButton";
    protected static final String SURVEY_LOGIN_TICKET = "surveyLoginTicket";
    protected static final String SURVEY_LOGIN_RESPONDENT_ID = "surveyLoginRespondentId";
    protected static final String SURVEY_LOGIN_PASSWORD = "surveyLoginPassword";
    protected static final String SURVEY_LOGIN_INVITEE_ID_KEY = "surveyLoginInviteeIdKey";
    protected static final String SURVEY_LOGIN_INVITEE_ID = "surveyLoginInviteeId";
    protected static final String SURVEY_COMEBACK_INVALID_EMAIL = "surveyComebackInvalidEmail";
    protected static final String SURVEY_COMEBACK_SEND_BUTTON = "surveyComebackSendButton";
    protected static final String SURVEY_COMEBACK_LINK_SENT = "surveyComebackLinkSent";
    protected static final String SURVEY_COMEBACK_EMAIL_BODY = "surveyComebackEmailBody";
    protected static final String SURVEY_COMEBACK_EMAIL_SUBJECT = "surveyComebackEmailSubject";
    protected static final String SURVEY_COMEBACK_EMAIL = "surveyComebackEmail";
    protected static final String SURVEY_COMEBACK_HELP = "surveyComebackHelp";
    protected static final String SURVEY_UPLOAD_NEW_NAME = "surveyUploadNewName";
    protected static final String SURVEY_UPLOAD_NEW_IMAGE = "surveyUploadNewImage";
    protected static final String SURVEY_UPLOAD_NEW_HELP = "surveyUploadNewHelp";
    protected static final String SURVEY_UPLOAD_NEW_TITLE = "surveyUploadNewTitle";
    protected static final String SURVEY_UPLOAD_BUTTON_BACK = "surveyUploadButtonBack";
    protected static final String SURVEY_UPLOAD_BUTTON_START = "surveyUploadButtonStart";
    protected static final String SURVEY_UPLOAD_BUTTON_CLOSE = "surveyUploadButtonClose";
    protected static final String SURVEY_UPLOAD_BUTTON_UPLOAD = "surveyUploadButtonUpload";
    protected static final String SURVEY_UPLOAD_BUTTON_SELECT = "surveyUploadButtonSelect";
    protected static final String SURVEY_UPLOAD_SELECT_LABEL = "surveyUploadSelectLabel";
    protected static final String SURVEY_UPLOAD_SELECT_HELP = "surveyUploadSelectHelp";
    protected static final String SURVEY_UPLOAD_SELECT_TITLE = "surveyUploadSelectTitle";
    protected static final String SURVEY_UPLOAD_TOO_BIG = "surveyUploadTooBig";
    protected static final String SURVEY_UPLOAD_IMAGES_ONLY = "surveyUploadImagesOnly";
    protected static final String SURVEY_UPLOAD_FILE_NOT_FOUND = "surveyUploadFileNotFound";
    protected static final String SURVEY_UPLOAD_IMAGE_NAME = "surveyUploadImageName";
    protected static final String SURVEY_UPLOAD_DENIED = "surveyUploadDenied";
    protected static final String CANCEL_BUTTON = "cancelButton";
    protected static final String THANK_YOU_NOTE = "thankYouNote";
    protected static final String SURVEY_FOOTER = "surveyFooter";
    protected static final String SURVEY_HEADER = "surveyHeader";
    protected static final String BACK_BUTTON = "backButton";
    protected static final String START_BUTTON = "startButton";
    protected static final String SAVE_BUTTON = "saveButton";
    protected static final String NEXT_BUTTON = "nextButton";
    protected static final String FINISH_BUTTON = "finishButton";
    protected static final String SURVEY_INTRO = "surveyIntro";
    protected static final String SURVEY_HEADING = "surveyHeading";

    /**
     * Holds each of the 44 named key constants above. It does not hold the literal parameter names
     * that populateSurveyAttributes also reads, such as surveyTabletHeader or surveyUploadIdle. So
     * adding a key constant means deciding whether it belongs here too.
     */
    static final String[] SURVEY_TEXT_KEYS = {SURVEY_LOGIN_INVITEE_HELP, SURVEY_LOGIN_PASSWORD_HELP,
            SURVEY_LOGIN_RETURN_HELP, SURVEY_LOGIN_BUTTON, SURVEY_LOGIN_TICKET, SURVEY_LOGIN_RESPONDENT_ID,
            SURVEY_LOGIN_PASSWORD, SURVEY_LOGIN_INVITEE_ID_KEY, SURVEY_LOGIN_INVITEE_ID, CANCEL_BUTTON,
            SURVEY_COMEBACK_INVALID_EMAIL, SURVEY_COMEBACK_SEND_BUTTON, SURVEY_COMEBACK_LINK_SENT,
            SURVEY_COMEBACK_EMAIL_BODY, SURVEY_COMEBACK_EMAIL_SUBJECT, SURVEY_COMEBACK_EMAIL, SURVEY_COMEBACK_HELP,
            SURVEY_UPLOAD_NEW_NAME, SURVEY_UPLOAD_NEW_IMAGE, SURVEY_UPLOAD_NEW_HELP, SURVEY_UPLOAD_NEW_TITLE,
            SURVEY_UPLOAD_BUTTON_BACK, SURVEY_UPLOAD_BUTTON_START, SURVEY_UPLOAD_BUTTON_CLOSE,
            SURVEY_UPLOAD_BUTTON_UPLOAD, SURVEY_UPLOAD_BUTTON_SELECT, SURVEY_UPLOAD_SELECT_LABEL,
            SURVEY_UPLOAD_SELECT_HELP, SURVEY_UPLOAD_SELECT_TITLE, SURVEY_UPLOAD_TOO_BIG, SURVEY_UPLOAD_IMAGES_ONLY,
            SURVEY_UPLOAD_FILE_NOT_FOUND, SURVEY_UPLOAD_IMAGE_NAME, SURVEY_UPLOAD_DENIED, THANK_YOU_NOTE,
            SURVEY_FOOTER, SURVEY_HEADER, BACK_BUTTON, START_BUTTON, SAVE_BUTTON, NEXT_BUTTON, FINISH_BUTTON,
            SURVEY_INTRO, SURVEY_HEADING};

    /**
     * The keys whose submitted length checkSurveyLengths compares with MAX_LENGTH_SURVEY_TEXT: the
     * heading and five button texts. Intro, header, footer, thank-you note and the store texts are
     * not listed, so that loop does not check their lengths.
     */
    static final String[] SURVEY_TEXT_LENGTH_KEYS = {SURVEY_HEADING, BACK_BUTTON, START_BUTTON, NEXT_BUTTON,
            SAVE_BUTTON, FINISH_BUTTON};

    /**
     * Upper bounds in characters for submitted texts. isTextTooLong reports a field only when its
     * untrimmed length is greater than the bound, so a 255-character heading passes and a
     * 256-character one fails. Text before and after a question get 4000, rating min and max
     * labels 100, and the rating N/A label 50.
     */
    public static int MAX_LENGTH_SURVEY_TEXT = 255;
    public static int MAX_LENGTH_SECTION_TITLE = 255;
    public static int MAX_LENGTH_QUESTION_TEXT = 4000;
    public static int MAX_LENGTH_RATING_MIN_LABEL = 100;
    public static int MAX_LENGTH_RATING_MAX_LABEL = 100;
    public static int MAX_LENGTH_RATING_NA_LABEL = 50;
    public static int MAX_LENGTH_VALIDATOR = 255;
    public static int MAX_LENGTH_FREE_TEXT_LABEL = 255;
    public static int MAX_LENGTH_NUMERIC_PREFIX = 255;
    public static int MAX_LENGTH_NUMERIC_POSTFIX = 255;
    public static int MAX_LENGTH_MATRIX_GROUP_HEADING = 255;
    public static int MAX_LENGTH_MATRIX_CELL_LABEL = 255;
    public static int MAX_LENGTH_DROPDOWN_LABEL = 255;
    public static int MAX_LENGTH_DROPDOWN_ITEM = 255;

    /** 
     * Checks if survey has been changed during editing.
     */
    public static boolean hasSurveyChanged(long pageTimestamp, long surveyTimestamp) {
        // The comparison is strict, so a page stamped with the same timestamp as the survey counts
        // as unchanged. Example: page 1500 and survey 1500 give false. Page 1400 and survey 1500
        // give true, because the survey was saved after the page's timestamp.
        if (pageTimestamp < surveyTimestamp) {
            log.info("EditSurveyTextsAction: Trying to save edited text, but survey has changed");
            return true;
        } else {
            return false;
        }
    }

    /**
     * Set of parameter names into an array for easy manipulation
     */
    public static ArrayList getSurveyTextParameterNames() {
        // A new list is built on each call, so a caller can modify it without affecting others. It
        // names the bookkeeping fields of the edit form, such as the last-update timestamp, the
        // Struts transaction token, the survey id and navigation flags. getSurveyTextOptions skips
        // these because they carry no survey text.
        ArrayList surveyTextParameters = new ArrayList();
        surveyTextParameters.add("lastUpdateTimestamp");
        surveyTextParameters.add("org.apache.struts.taglib.html.TOKEN");
        surveyTextParameters.add("surveyId");
        surveyTextParameters.add("translatorKey");
        surveyTextParameters.add("action");
        surveyTextParameters.add("isFormChanged");
        surveyTextParameters.add("confirmExit");
        surveyTextParameters.add("confirmExitMsg");
        surveyTextParameters.add("saveAndReturn");
        surveyTextParameters.add("languageCode");
        surveyTextParameters.add("anchor");
        return surveyTextParameters;
    }

    /** 
     * Get translator and the date as a String array
     */
    public static String[] getTranslatorAndDate(User2 user, Invitee invitee, String companyLanguage) {
        // The date format comes from the user's settings. The invitee's record id is read as
        // milliseconds since the epoch and formatted with it. The result is a two-element array:
        // the invitee note first, then the formatted date.
        SimpleDateFormat format = Utilities.getDateFormat(user);
        long timestamp = invitee.getRecordId();
        String notes = invitee.getNote();
        return new String[] {notes, format.format(new Date(timestamp))};
    }

    /** 
     * Get text describing the editor, either
     * "Translator: name (email)" or "User: login (email)".
     */
    public static String getEditorDescription(User2 user, Invitee invitee, boolean isEditingForTranslation,
            String companyLanguage) {
    
        String descriptionName = null;
        // Both branches build the same shape: a localized title, a space and a name, then "
        // (email)" when an email is present. Example: a user with login editor1 and no email gives
        // the global.user text followed by " editor1".
        if (isEditingForTranslation) {
            // editor is a translator, whose name is in invitee
            String name = invitee.getName();
            // A translator with no stored name gets the localized unknown-translator text, so the
            // description never ends right after the title.
            if (Utilities.isNullOrEmpty(name)) {
                name = Utilities.getMessage("editSurveyText.TranslatorNameUknown", companyLanguage);
            }
            // The title and the fallback name are looked up in the company language passed in, not
            // in a language taken from the user or the invitee.
            String translator = Utilities.getMessage("translation.translatorTitle", companyLanguage);
            descriptionName = translator + " " + name;
            String description = invitee.getEmail();
            if (!Utilities.isNullOrEmpty(description)) {
                descriptionName += " (" + description + ")";
            }
        } else {
            // editor is a user
            String login = user.getLogin();
            // A null login becomes an empty string, so the concatenation below never produces the
            // word null.
            if (login == null) {
                login = ""; // something would be really weird in this case
            }
            String userWord = Utilities.getMessage("global.user", companyLanguage);
            descriptionName = userWord  + " " + login;
            // In the user branch the email comes from the user's preferences. The invitee is not
            // consulted there, so it may be any value.
            String description = user.getPreferences().getEmail();
            if (!Utilities.isNullOrEmpty(description)) {
                descriptionName += " (" + description + ")";
            }
        }
        // Both branches assign a concatenated string, so the result is never null.
        return descriptionName;
    }

    /** 
     * Get edited text parameter labels and values from request
     */
    public static ArrayList getSurveyTextOptions(HttpServletRequest request, String companyLanguage) {
        // Collects one OptionBean per submitted text field, holding a readable label and the
        // submitted value. Beans follow the order in which the request enumerates its parameter
        // names.
        ArrayList texts = new ArrayList();
        // get all parameter names
        ArrayList surveyTextParameters = getSurveyTextParameterNames();

        // go thru parameter names
        Enumeration e = request.getParameterNames();
        // Visits every request parameter. Appending "" turns the enumerated element into a String
        // for the lookups below.
        while (e.hasMoreElements()) {
            // get name
            String parameterName = e.nextElement() + ""; 
            // skip real parameter names
            if (surveyTextParameters.contains(parameterName)) {
                // Bookkeeping fields listed by getSurveyTextParameterNames are skipped, so only
                // text fields reach the list.
                continue;
	}

	    // A whitespace-only value arrives here as the <@empty@> marker, not as an empty string. A
	    // field the editor cleared is therefore still listed, with the marker as its value.
	    String text = getTrimmedParameter(request, parameterName);

	    // check if text for this parameterName exists
	    if (Utilities.isNullOrEmpty(text) && !text.equals("<@empty@>")) {
	        continue;
	    }

	    // get label from hardcoded hashmap
	    HashMap labels = getSurveyTextLabels(companyLanguage);
	    // The label map is rebuilt on every pass of the loop. getLabelOrDefault falls back to a
	    // generated or raw name when the map has no entry for the parameter.
	    String label = getLabelOrDefault(labels, parameterName, companyLanguage);
	
	    // add it properly so that it can be displayed in select list
	    texts.add(new OptionBean(label, text));
	}
	// The list is empty when the request held only bookkeeping fields.
	return texts;
    }

    /**
     * Fills the proxy in a fixed order: survey-level texts, then sections, then questions, all
     * writing into the same proxy. An exception from one step stops the later steps, but setter
     * calls already made by earlier steps stay on the proxy.
     */
    public static void populateSurvey(SurveyProxy surveyProxy, HttpServletRequest request)
            throws LockException {
        populateSurveyAttributes(surveyProxy, request);
        populateSections(surveyProxy, request);
        populateQuestions(surveyProxy, request);
    }

    /**
     * Same as populateSurvey without populateSurveyAttributes. Survey-level texts, the SurveyTexts
     * store and the survey's up-to-date flag set there are left untouched.
     */
    public static void populateSurveyChildren(SurveyProxy surveyProxy, HttpServletRequest request)
            throws LockException {
        populateSections(surveyProxy, request);
        populateQuestions(surveyProxy, request);
    }

    // ---------------------------------------------------------------------------------------------
    
    private static String getLabelOrDefault(HashMap labels, String parameterName, String companyLanguage) {
        // get label from hardcoded hashmap
        String label = (String) labels.get(parameterName);
        
        // if label not found, use parameterName
        // but check if if it's like "qX" - replace with "Question x"
        if (Utilities.isNullOrEmpty(label)) {
            // An unknown name starting with q gets a generated label built from only its second
            // character. Example: "q3Text" becomes the localized question word + " 3 " + the
            // localized text word, and "q12" shows 1. Any other unknown name is shown exactly as
            // submitted.
            if (parameterName.startsWith("q")) {
                String question = Utilities.getMessage("global.question", companyLanguage);
                String text = Utilities.getMessage("editSurveyText.text", companyLanguage);
                label = question + " " + parameterName.charAt(1) + " " + text;
            } else {
                label = parameterName;
            }
        }
        return label;
    }

    /**
     * Maps form field names to labels in the given language, for display in getSurveyTextOptions.
     * Keys that are absent, such as the upload status names read by literal in
     * populateSurveyAttributes, fall back in getLabelOrDefault. As with any HashMap, a later put
     * for the same key replaces the earlier value.
     */
    private static HashMap getSurveyTextLabels(String companyLanguage) {
        HashMap labels = new HashMap();
        labels.put(SURVEY_LOGIN_INVITEE_ID_KEY,
                Utilities.getMessage("survey.texts.loginInviteeKeyLabel", companyLanguage));
        labels.put(SURVEY_LOGIN_RETURN_HELP,
                Utilities.getMessage("survey.texts.loginReturnHelpLabel", companyLanguage));
        labels.put(START_BUTTON,
                Utilities.getMessage("survey.texts.startButtonTitle", companyLanguage));
        labels.put(SURVEY_LOGIN_RESPONDENT_ID,
                Utilities.getMessage("survey.texts.loginRespondentIdLabel", companyLanguage));
        labels.put(SURVEY_LOGIN_PASSWORD_HELP,
                Utilities.getMessage("survey.texts.backButtonTitle", companyLanguage));
        labels.put(SURVEY_LOGIN_TICKET,
                Utilities.getMessage("survey.texts.loginPasswordHelpLabel", companyLanguage));
        labels.put(CANCEL_BUTTON,
                Utilities.getMessage("survey.texts.cancelButtonTitle", companyLanguage));
        labels.put(SURVEY_LOGIN_INVITEE_HELP,
                Utilities.getMessage("survey.texts.loginInviteeHelpLabel", companyLanguage));
        labels.put(NEXT_BUTTON,
                Utilities.getMessage("survey.texts.nextButtonTitle", companyLanguage));
        labels.put(SURVEY_LOGIN_BUTTON,
                Utilities.getMessage("survey.texts.loginButtonLabel", companyLanguage));
        labels.put(FINISH_BUTTON,
                Utilities.getMessage("editSurveyText.finishButtonLabel", companyLanguage));
        labels.put(SURVEY_LOGIN_INVITEE_ID,
                Utilities.getMessage("survey.texts.loginInviteeIdLabel", companyLanguage));
        labels.put(SURVEY_LOGIN_PASSWORD,
                Utilities.getMessage("survey.texts.loginPasswordLabel", companyLanguage));
        labels.put(SURVEY_UPLOAD_BUTTON_START,
                Utilities.getMessage("survey.texts.uploadButtonStart", companyLanguage));
        labels.put(SURVEY_UPLOAD_DENIED,
                Utilities.getMessage("survey.texts.uploadDenied", companyLanguage));
        labels.put(SURVEY_UPLOAD_BUTTON_CLOSE,
                Utilities.getMessage("survey.texts.uploadButtonClose", companyLanguage));
        labels.put(SURVEY_UPLOAD_NEW_HELP,
                Utilities.getMessage("survey.texts.uploadNewHelp", companyLanguage));
        labels.put(SURVEY_UPLOAD_IMAGE_NAME,
                Utilities.getMessage("survey.texts.uploadImageName", companyLanguage));
        labels.put(SURVEY_UPLOAD_BUTTON_SELECT,
                Utilities.getMessage("survey.texts.uploadButtonSelect", companyLanguage));
        labels.put(SURVEY_UPLOAD_NEW_NAME,
                Utilities.getMessage("survey.texts.uploadNewImage", companyLanguage));
        labels.put(SURVEY_UPLOAD_IMAGE_NAME,
                Utilities.getMessage("survey.texts.uploadImageName", companyLanguage));
        labels.put(BACK_BUTTON,
                Utilities.getMessage("survey.texts.backButtonTitle", companyLanguage));
        labels.put(SURVEY_UPLOAD_SELECT_LABEL,
                Utilities.getMessage("survey.texts.uploadSelectLabel", companyLanguage));
        labels.put(SURVEY_UPLOAD_SELECT_TITLE,
                Utilities.getMessage("survey.texts.uploadSelectTitle", companyLanguage));
        labels.put(SURVEY_UPLOAD_SELECT_HELP,
                Utilities.getMessage("survey.texts.uploadSelectHelp", companyLanguage));
        labels.put(SURVEY_UPLOAD_BUTTON_BACK,
                Utilities.getMessage("survey.texts.uploadButtonBack", companyLanguage));
        labels.put(SURVEY_UPLOAD_FILE_NOT_FOUND,
                Utilities.getMessage("survey.texts.uploadFileNotFound", companyLanguage));
        labels.put(SURVEY_UPLOAD_BUTTON_UPLOAD,
                Utilities.getMessage("survey.texts.uploadButtonUpload", companyLanguage));
        labels.put(SURVEY_UPLOAD_NEW_TITLE,
                Utilities.getMessage("survey.texts.uploadNewTitle", companyLanguage));
        labels.put(SURVEY_UPLOAD_IMAGES_ONLY,
                Utilities.getMessage("survey.texts.uploadImagesOnly", companyLanguage));
        labels.put(SURVEY_FOOTER,
                Utilities.getMessage("survey.texts.footer", companyLanguage));
        labels.put(SURVEY_HEADING,
                Utilities.getMessage("survey.heading", companyLanguage));
        labels.put(THANK_YOU_NOTE,
                Utilities.getMessage("editSurveyText.thankYouNote", companyLanguage));
        labels.put(SURVEY_HEADER,
                Utilities.getMessage("survey.texts.header", companyLanguage));
        // These two keys have no constant. The same literals are read in populateSurveyAttributes,
        // so a rename must change both places and the form.
        labels.put("surveyTabletHeader",
                Utilities.getMessage("survey.texts.tabletHeader", companyLanguage));
        labels.put("surveyMobileHeader",
                Utilities.getMessage("survey.texts.mobileHeader", companyLanguage));
        return labels;
    }

    private static String getTrimmedParameter(HttpServletRequest request, String paramName) {
        String parameter = request.getParameter(paramName);
        if (parameter == null)  {
            return null;
        } else if (parameter.trim().equals("")) {
            return "<@empty@>";
        } else {
            return parameter.trim();
        }
    }

    private static void populateDropdownTagFields(QuestionDropdown dropdownQuestion,
	int questionNumber, HttpServletRequest request) {
        // Uses field-name type 3 with zero row, cell and modifier. checkSurveyTextLengths uses the
        // same arguments for dropdown questions, so filled and checked names agree.
        Dropdown dropdown = dropdownQuestion.getDropdown();
        populateDropdownItems(dropdown, questionNumber, 0, 0, 0, 3, request);
    }

    private static void populateTagFields(Question question, int questionNumber,
	HttpServletRequest request) {
        // Only dropdown tag fields carry editable text here. The tag field's index is passed on as
        // the modifier, so two dropdowns in one question get distinct field names.
        int count = question.getTagFieldCount();
	if (count > 0) {
	    for (int i = 0; i < count; i++) {
		QuestionTagField tagField = question.getTagFieldAt(i);
		// dropdown tag field
		if (tagField.getTagFieldType() == QuestionTagField.DROPDOWN) {
		    Dropdown dropdown = tagField.getDropdownOptions();
		    populateDropdownField(dropdown, questionNumber,
			request, i);
		}
	    }
	}
    }

    private static void populateDropdownField(Dropdown dropdown,
	int questionNumber, HttpServletRequest request, int modifier) {
        // Uses type 1 with the tag field index as modifier and zero row and cell, matching the
        // names built in checkTagFieldLengths.
        populateDropdownItems(dropdown, questionNumber, 0, 0, modifier, 1, request);
    }

    private static void populateDropdownCell(
	Dropdown dropdown, int questionNumber,
	HttpServletRequest request, int rowNumber,
	int cellNumber) {
        // Uses type 2 with row and cell. The cell number is the column, the first index of the
        // matrix cell array.
        populateDropdownItems(dropdown, questionNumber, rowNumber, cellNumber, 0, 2, request);
    }

    private static void populateDropdownItems(Dropdown dropdown, int questionNumber,
	int rowNumber, int cellNumber, int modifier, int qType, HttpServletRequest request) {

        // Items are edited in place through the list the dropdown returns, and that list is then
        // passed back to setItems.
        ArrayList items = dropdown.getItems();

	// Index 0 addresses the dropdown label, and item i uses index i + 1. For a dropdown with three
	// items, the fields use indices 0 to 3. Only existing items are renamed, no item is added or
	// removed, and submitted indices beyond the list are not read.
	String label = getTrimmedParameter(request, EditSurveyTextHTMLUtils.dropdownFieldName(questionNumber, rowNumber, cellNumber, modifier, qType, 0));
	if (label != null) {
	    dropdown.setDropdownLabel(label);
	}

        for (int i = 0; i < items.size(); i++) {
	    String item = getTrimmedParameter(request, EditSurveyTextHTMLUtils.dropdownFieldName(questionNumber, rowNumber, cellNumber, modifier, qType, i + 1));
	    if (item != null) {
		((DropdownItem) items.get(i)).setItemName(item);
	    }
	}
        dropdown.setItems(items);

	// debug only
        log.debug("EditSurveyTextsAction.populateDropdownQuestion(): has populated dropdown question " + questionNumber);
    }

    private static void populateMatrixQuestion(QuestionMatrix matrixQuestion, int questionNumber,
	HttpServletRequest request) {
        // populate matrix group headings

        QuestionMatrixGroup[] groups = matrixQuestion.getGroups();
        // Cells are indexed column first: cells[column][row].
        QuestionMatrixCell[][] cells = matrixQuestion.getCells();

	// Group headings are matched by array position to field indices 0, 1, 2 and so on. A heading
	// is replaced only when its field was submitted.
	for (int i = 0; i < groups.length; i++) {
	    QuestionMatrixGroup group = groups[i];
	    String heading = getTrimmedParameter(request, EditSurveyTextHTMLUtils.matrixGroupFieldName(questionNumber, i));
	    if (heading != null) {
		group.setHeading(heading);
	    }
	}

        // populate matrix cells

        for (int j = 0; j < matrixQuestion.getRowCount(); j++) {
            // Rows form the outer loop and columns the inner loop. Empty positions hold null and
            // are skipped. Label and help-text names take column then row, while the dropdown cell
            // helper receives row then column, the same order checkMatrixLengths uses.
            for (int i = 0; i < matrixQuestion.getColumnCount() ; i++) {
                QuestionMatrixCell cell = cells[i][j];
                if (cell != null) {
                    
                    // DROPDOWN
                    if (cell.getType() == QuestionMatrixCell.DROPDOWN) {
                        Dropdown dropdown = cell.getDropdown();
                        populateDropdownCell(dropdown, questionNumber, request, j, i);
                    }
                    
                    // SIMPLE LABEL
                    if (cell.getType() == QuestionMatrixCell.LABEL) {
			// Only cells of type LABEL take a submitted label here.
			String label = getTrimmedParameter(request, EditSurveyTextHTMLUtils.matrixCellFieldName(questionNumber, i, j));
			if (label != null) {
			    cell.setLabel(label);
			}
                    }
                    
                    // HELP TEXT
                    String helpText = getTrimmedParameter(request, EditSurveyTextHTMLUtils.matrixHelpTextFieldName(questionNumber, i, j));
                    // A help text is read for every non-null cell, whatever its type, including
                    // dropdown and label cells.
                    if (helpText != null) {
                        cell.setHelpText(helpText);
                    }
                }
            }
        }

	// One field per matrix question holds the text for showing hidden rows. It is read after all
	// cells.
	String label = getTrimmedParameter(request,
	    EditSurveyTextHTMLUtils.matrixShowHiddenRowsFieldName(
	    questionNumber));
	if (label != null) {
	    matrixQuestion.setShowHiddenRowsLabel(label);
	}

        // debug only
        log.debug("EditSurveyTextsAction.populateMatrixQuestion(): has populated matrix question " + questionNumber);
    }

    private static void populateMultipleQuestion(QuestionMultiple multipleQuestion, 
	int questionNumber, HttpServletRequest request) {
        // populate multiple question options
        int optionCount =  multipleQuestion.getOptionCount();
        // Options are matched by position i to multipleFieldName(questionNumber, i). Only existing
        // options are changed.
        for (int i = 0; i < optionCount; i++) {
            QuestionMultipleOption option = multipleQuestion.getOption(i);

	    String text = getTrimmedParameter(request, EditSurveyTextHTMLUtils.multipleFieldName(questionNumber, i));
	    if (text != null) {
		// special handling of the 'Other' choice
		if (multipleQuestion.hasOtherOption()
                && (text.indexOf("<<#TXT10#>>") == -1)) {
		    // With an Other option, the last option is treated as that option, and the marker
		    // <<#TXT10#>> is appended when the submitted text lacks it, so an edit cannot drop it.
		    // Example: with three options, "Other" at index 2 is stored as "Other<<#TXT10#>>",
		    // while the same text at index 0 is stored as sent.
		    if (i == optionCount - 1) {
			text += "<<#TXT10#>>";
		    }
		}
		option.setText(text);
	    }
	}
	// debug only
	log.debug("EditSurveyTextsAction.populateMultipleQuestion(): has populated multiple question " + questionNumber);
    }

    private static void populateNumericQuestion(QuestionNumeric numericQuestion, int questionNumber, 
	HttpServletRequest request) {
        // populate numeric question prefix and postfix
	String prefix = getTrimmedParameter(request, EditSurveyTextHTMLUtils.numericFieldName(questionNumber, 0));
	// Field index 0 is the prefix and 1 the postfix. The length checks use the same indices
	// against MAX_LENGTH_NUMERIC_PREFIX and MAX_LENGTH_NUMERIC_POSTFIX.
	if (prefix != null) {
	    numericQuestion.setPrefixLabel(prefix);
	}
	String postfix = getTrimmedParameter(request, EditSurveyTextHTMLUtils.numericFieldName(questionNumber, 1));
	if (postfix != null) {
	    numericQuestion.setPostfixLabel(postfix);
	}
	// debug only
	log.debug("EditSurveyTextsAction.populateNumericQuestion(): has populated numeric question " + questionNumber);
    }

    private static void populateRatingQuestion(QuestionRating ratingQuestion,
	int questionNumber, HttpServletRequest request) {
        // populate rating question labels
        ArrayList ratingLabels = ratingQuestion.getRatingLabels();
        // Each existing rating label i is matched to field i and replaced by position through
        // setRatingLabel. The list itself is not grown or shrunk.
        for (int i = 0; i < ratingLabels.size(); i++) {
	    String label = getTrimmedParameter(request, EditSurveyTextHTMLUtils.ratingLabelFieldName(questionNumber, i));
	    if (label != null) {
		ratingQuestion.setRatingLabel(i, label);
	    }
        }

        // populate min, max, N/A labels

	String minLabel = getTrimmedParameter(request, EditSurveyTextHTMLUtils.ratingFieldName(questionNumber, 0));
	// ratingFieldName indices: 0 is the minimum text, 1 the maximum text and 2 the N/A label.
	// checkSurveyTextLengths checks the same indices with limits of 100, 100 and 50.
	if (minLabel != null) {
            ratingQuestion.setMinText(minLabel);
	}
	String maxLabel = getTrimmedParameter(request, EditSurveyTextHTMLUtils.ratingFieldName(questionNumber, 1));
	if (maxLabel != null) {
	    ratingQuestion.setMaxText(maxLabel);
	}
	String naLabel = getTrimmedParameter(request, EditSurveyTextHTMLUtils.ratingFieldName(questionNumber, 2));
	if (naLabel != null) {
	    ratingQuestion.setNALabel(naLabel);
	}
	// debug only
	log.debug("EditSurveyTextsAction.populateRatingQuestion(): has populated rating question " + questionNumber);
    }

    /**
     * Each section is edited as a clone, so the original stays unchanged for the equivalence test.
     * The list index j is zero-based, but field names and setSectionAt take one-based numbers.
     * Example: sections.get(0) is read from sectionTitleFieldName(1) and written back with
     * setSectionAt(fresh, 1).
     */
    private static void populateSections(SurveyProxy newSurvey, HttpServletRequest request) throws LockException {
	int sectionNumber = 1; // first section has number one
	ArrayList sections = newSurvey.getSurveySections();
	// j and sectionNumber advance together, keeping sectionNumber equal to j + 1.
	for (int j = 0; j < sections.size(); j++,sectionNumber++) {
	    SurveySection fresh;
	    SurveySection old = (SurveySection) sections.get(j);
	    try {
                // The id is copied from the original onto the clone explicitly, so the clone
                // carries the same id when it is written back.
                fresh = (SurveySection) old.clone();
                fresh.setSectionId(old.getSectionId());
	    } catch (CloneNotSupportedException ex) {
                // A clone failure becomes an unchecked IllegalArgumentException carrying the stack
                // trace as text, which stops all further sections.
                throw new IllegalArgumentException("Survey.cloneQuestion()\n " + Utilities.getStackTraceAsString(ex));
	    }

            // populate section title
            String title = getTrimmedParameter(request, EditSurveyTextHTMLUtils.sectionTitleFieldName(sectionNumber));
            if (title != null) {
                fresh.setTitle(title);
            }

            // populate section texts
            PipingStringList sectionTexts = fresh.getSectionTexts();

            // Section texts are replaced by position and pass through the sanitizer with flag
            // true, as question texts do. The section title is stored trimmed, without the
            // sanitizer.
            for (int i = 0; i < sectionTexts.size(); i++) {
                String staticText = getTrimmedParameter(request, EditSurveyTextHTMLUtils.sectionTextFieldName(sectionNumber, i));
                if (staticText != null) {
                    fresh.setSectionText(i, Util.sanitizeXSSifEnabled(staticText, true));
                }
            }

            // The translation status is recomputed after the edits and before the comparison, so
            // the section handed to the proxy carries a status that matches its new texts.
            fresh.updateTranslationStatus();

	    // note: in order to only save really modified child entities, we do action below only when relevant fields modified

	    if (!fresh.isFullyEquivalent(old)) {
                // Runs only for sections that differ from the original, so unchanged sections are
                // not written back. On a proxy that is not loaded, an out-of-date section first
                // marks the whole survey as out of date.
                try {
		    if (!fresh.isUpToDate() && !newSurvey.isLoaded()) {
			newSurvey.setIsUpToDate(false);
		    }
		    // note - that is ok since section is modified and translation status updated.
		    newSurvey.setSectionAt(fresh, sectionNumber);
                } catch (PersistenceException ex) {
		    // Each failure gets a trace naming the section number and the survey, and the same
		    // exception is then rethrown to the caller.
		    ex.addMethodCallTrace("TranslatAction().populateSurveySections()"
										+ ": could not set up to date on section " + sectionNumber
										+ ", child survey  " + newSurvey.getSurveyName());
		    throw ex;
                } catch (SurveySecurityException ex) {
		    ex.addMethodCallTrace("TranslatAction().populateSurveySections()"
										+ ": could not set up to date on section" + sectionNumber
										+ ", child survey  " + newSurvey.getSurveyName());
		    throw ex;
                } catch (LockException ex) {
		    ex.addMethodCallTrace("TranslatAction().populateSurveySections(): could not set up to date on on section"
										+ sectionNumber + ", child survey  " + newSurvey.getSurveyName());
								throw ex;
                }
            }
	}
	log.debug("EditSurveyTextsAction.populateSections(): "
									    + "has populated all sections to child survey  "
										+ newSurvey.getSurveyId() + " with language code " + newSurvey.getLanguageCode());
    }

    /**
     * Handles questions with the same clone, compare and write-back pattern as populateSections.
     * Every call uses the one-based number j + 1: getQuestionAt, the field names and the
     * write-back.
     */
    private static void populateQuestions(SurveyProxy survey, HttpServletRequest request) {
	// go thru questions
	int questionCount = survey.getQuestionCount();
	for (int j = 0; j < questionCount; j++) {
	    Question original, fresh;
            try {
		// An access failure is traced and rethrown (Question.clone declares nothing).
		original = survey.getQuestionAt(j + 1);
		// The question is cloned first, then the original's id is set on the clone so the
		// write-back targets the same question. An access failure is traced and rethrown before
		// any text is read.
		fresh = (Question) original.clone();
                fresh.setQuestionId(original.getQuestionId());
             } catch (PersistenceException ex) {
		ex.addMethodCallTrace("EditSurveyTextsAction()."
		    + "populateQuestions() could not access question.");
		throw ex;
            }

            // populate text before
            String before = getTrimmedParameter(request, EditSurveyTextHTMLUtils.textBeforeFieldName(j + 1));
            if (before != null) {
                // Text before, the question text and text after pass through the sanitizer with
                // flag true. The free-text label, upload instructions and validator messages are
                // stored trimmed, without it.
                fresh.setTextBefore(Util.sanitizeXSSifEnabled(before, true));
            }

             // populate question text
            String question = getTrimmedParameter(request, EditSurveyTextHTMLUtils.questionTextFieldName(j + 1));
            if (question != null) {
                fresh.setQuestionText(Util.sanitizeXSSifEnabled(question, true));
            }

	    // populate tag fields
	    populateTagFields(fresh, j + 1, request);

	    // POPULATE SPECIFIC QUESTION TYPE INFORMATION HERE
	    QuestionRating ratingQuest;
	    QuestionNumeric numericQuest;
            QuestionMultiple multipleQuest;
	    QuestionMatrix matrixQuest;
	    QuestionDropdown dropdownQuest;
	    // Type-specific texts are filled after the common ones and the tag fields. Each case casts
	    // by the type code, so a question's type code and its subclass must agree. Types not
	    // listed keep only the common texts.
	    switch (fresh.getQuestionType()) {
		case Question.QUESTION_RATING: // rating scale
		    ratingQuest = (QuestionRating) fresh;
		    if (ratingQuest != null) {
			populateRatingQuestion(ratingQuest, j + 1, request);
		    }
		    break;
		case Question.QUESTION_NUMERIC: // numeric
		    numericQuest = (QuestionNumeric) fresh;
		    if (numericQuest != null) {
			populateNumericQuestion(numericQuest, j + 1, request);
		    }
		    break;
		case Question.QUESTION_MULTIPLE: // multiple
		    multipleQuest = (QuestionMultiple) fresh;
		    if(multipleQuest != null) {
			populateMultipleQuestion(multipleQuest, j + 1, request);
		    }
		    break;
		case Question.QUESTION_MATRIX: // matrix
		    matrixQuest = (QuestionMatrix) fresh;
		    if (matrixQuest != null) {
			populateMatrixQuestion(matrixQuest, j + 1, request);
		    }
		    break;
		case Question.QUESTION_DROPDOWN: // dropdown
		    dropdownQuest = (QuestionDropdown) fresh;
		    if (dropdownQuest != null) {
			// A dropdown question's own dropdown uses type-3 names. Dropdown tag fields in the
			// same question were filled earlier with type 1, so the two sets of fields never
			// collide.
			populateDropdownTagFields(dropdownQuest, j + 1, request);
		    }
		    break;
		default:
		    break;
	    }

            // populate text after question
            String after = getTrimmedParameter(request, EditSurveyTextHTMLUtils.textAfterFieldName(j + 1));
            if (after != null) {
                fresh.setTextAfter(Util.sanitizeXSSifEnabled(after, true));
            }

            // populate validators
            populateValidators(fresh, j + 1, request);

	    // populate free-text question label
	    String freeText = getTrimmedParameter(request, EditSurveyTextHTMLUtils.freeTextFieldName(j + 1));
	    if (freeText != null) {
		fresh.setFreeTextLabel(freeText);
	    }

	    String uploadText = getTrimmedParameter(request, EditSurveyTextHTMLUtils.uploadDropAreaFieldName(j + 1));
	    if (uploadText != null) {
		fresh.setUploadFileInstructions(uploadText, true);
	    }

	    // The status is recomputed after the last edit and before isEqual compares the clone with
	    // the original.
	    fresh.updateTranslationStatus();

	    // note: in order to only save really modified child entities, we do action below only when relevant fields modified

            if (!fresh.isEqual(original)) {
                // Only changed questions are written. A loaded proxy takes updateQuestionNoCheck,
                // and any other proxy takes setQuestionChecked after an out-of-date question marks
                // the survey out of date. Security, persistence and respondents-exist failures are
                // traced with the question number and rethrown.
                try {
		    if (!fresh.isUpToDate() && !survey.isLoaded()) {
			survey.setIsUpToDate(false);
		    }
		    if (survey.isLoaded()) {
			survey.updateQuestionNoCheck(fresh, j + 1);
		    } else {
			survey.setQuestionChecked(fresh, j + 1);
		    }
                } catch (SurveySecurityException ex) {
		    ex.addMethodCallTrace("TranslatAction().populateQuestions(): could not set up to date on question "
		    + (j + 1)
		    + ", child survey  " + survey.getSurveyName());
		    throw ex;
                } catch (PersistenceException ex) {
		    ex.addMethodCallTrace("TranslatAction().populateQuestions(): could not set up to date on question "
		    + (j + 1)
		    + ", child survey  " + survey.getSurveyName());
		    throw ex;
                } catch (RespondentsExistException ex) {
		    ex.addMethodCallTrace("TranslatAction().populateQuestions(): could not set up to date on question "
		    + (j + 1)
		    + ", child survey  " + survey.getSurveyName());
		    throw ex;
                }
            }
	}
	log.debug("EditSurveyTextsAction.populateQuestions(): has populated all questions to child survey  "
	    + survey.getSurveyId() + " with language code " + survey.getLanguageCode());
    }

    private static void populateSurveyAttributes(SurveyProxy surveyProxy, HttpServletRequest request)
            throws LockException {

        // Every field follows the getTrimmedParameter rule: skipped when absent, otherwise stored
        // trimmed or as the blank marker. Survey-level texts pass through the sanitizer with flag
        // false before the proxy setters. Sections and question texts use flag true instead.
        try {
	    String surveyHeading = getTrimmedParameter(request, SURVEY_HEADING);
	    if (surveyHeading != null) {
		surveyProxy.setSurveyHeading(Util.sanitizeXSSifEnabled(surveyHeading, false));
	    }
	    String surveyIntro = getTrimmedParameter(request, SURVEY_INTRO);
	    if (surveyIntro != null) {
		surveyProxy.setSurveyIntro(Util.sanitizeXSSifEnabled(surveyIntro, false));
	    }
	    String surveyFinishButton = getTrimmedParameter(request, FINISH_BUTTON);
	    if (surveyFinishButton != null) {
		surveyProxy.setFinishButtonText(Util.sanitizeXSSifEnabled(surveyFinishButton, false));
	    }
	    String surveyNextButton = getTrimmedParameter(request, NEXT_BUTTON);
	    if (surveyNextButton != null) {
		surveyProxy.setNextButtonText(Util.sanitizeXSSifEnabled(surveyNextButton, false));
	    }
	    String surveySaveButton = getTrimmedParameter(request, SAVE_BUTTON);
	    if (surveySaveButton != null) {
		surveyProxy.setSaveButtonText(Util.sanitizeXSSifEnabled(surveySaveButton, false));
	    }
	    String surveyStartButton = getTrimmedParameter(request, START_BUTTON);
	    if (surveyStartButton != null) {
		surveyProxy.setStartButtonText(Util.sanitizeXSSifEnabled(surveyStartButton, false));
	    }
	    String surveyBackButton = getTrimmedParameter(request, BACK_BUTTON);
	    if (surveyBackButton != null) {
		surveyProxy.setBackButtonText(Util.sanitizeXSSifEnabled(surveyBackButton, false));
	    }
	    String surveyHeader = getTrimmedParameter(request, SURVEY_HEADER);
	    if (surveyHeader != null) {
		surveyProxy.setHeader(Util.sanitizeXSSifEnabled(surveyHeader, false));
	    }
            String surveyTabletHeader = getTrimmedParameter(request, "surveyTabletHeader");
            if (surveyTabletHeader != null) {
                surveyProxy.setTabletHeader(Util.sanitizeXSSifEnabled(surveyTabletHeader, false));
            }
            String surveyMobileHeader = getTrimmedParameter(request, "surveyMobileHeader");
            if (surveyMobileHeader != null) {
                surveyProxy.setMobileHeader(Util.sanitizeXSSifEnabled(surveyMobileHeader, false));
            }
	    String surveyFooter = getTrimmedParameter(request, SURVEY_FOOTER);
	    if (surveyFooter != null) {
		surveyProxy.setFooter(Util.sanitizeXSSifEnabled(surveyFooter, false));
	    }
	    String thankYouNote = getTrimmedParameter(request, THANK_YOU_NOTE);
	    if (thankYouNote != null) {
		surveyProxy.setThankYouNote(Util.sanitizeXSSifEnabled(thankYouNote, false));
	    }

            // update store options
	    SurveyTexts storeOptions = surveyProxy.getSurveyTexts();

	    String uploadDeniedText = getTrimmedParameter(request, SURVEY_UPLOAD_DENIED);
	    if (uploadDeniedText != null) {
		storeOptions.setSurveyUploadDenied(uploadDeniedText);
	    }
	    String uploadImageNameText = getTrimmedParameter(request, SURVEY_UPLOAD_IMAGE_NAME);
	    if (uploadImageNameText != null) {
		storeOptions.setSurveyUploadImageName(uploadImageNameText);
	    }
	    String surveyUploadFileNotFoundText = getTrimmedParameter(request, SURVEY_UPLOAD_FILE_NOT_FOUND);
	    if (surveyUploadFileNotFoundText != null) {
		storeOptions.setSurveyUploadFileNotFound(surveyUploadFileNotFoundText);
	    }
	    String surveyUploadImagesOnlyText = getTrimmedParameter(request, SURVEY_UPLOAD_IMAGES_ONLY);
	    if (surveyUploadImagesOnlyText != null) {
		storeOptions.setSurveyUploadImagesOnly(surveyUploadImagesOnlyText);
	    }
	    String surveyUploadTooBigText = getTrimmedParameter(request, SURVEY_UPLOAD_TOO_BIG);
	    if (surveyUploadTooBigText != null) {
		storeOptions.setSurveyUploadTooBig(surveyUploadTooBigText);
	    }
	    String surveyUploadSelectTitleText = getTrimmedParameter(request, SURVEY_UPLOAD_SELECT_TITLE);
	    if (surveyUploadSelectTitleText != null) {
		storeOptions.setSurveyUploadSelectTitle(surveyUploadSelectTitleText);
	    }
	    String surveyUploadSelectHelpText = getTrimmedParameter(request, SURVEY_UPLOAD_SELECT_HELP);
	    if (surveyUploadSelectHelpText != null) {
		storeOptions.setSurveyUploadSelectHelp(surveyUploadSelectHelpText);
	    }
	    String surveyUploadSelectLabelText = getTrimmedParameter(request, SURVEY_UPLOAD_SELECT_LABEL);
	    if (surveyUploadSelectLabelText != null) {
		storeOptions.setSurveyUploadSelectLabel(surveyUploadSelectLabelText);
	    }
	    String surveyUploadButtonSelectText = getTrimmedParameter(request, SURVEY_UPLOAD_BUTTON_SELECT);
	    if (surveyUploadButtonSelectText != null) {
		storeOptions.setSurveyUploadButtonSelect(surveyUploadButtonSelectText);
	    }
	    String surveyUploadButtonUploadText = getTrimmedParameter(request, SURVEY_UPLOAD_BUTTON_UPLOAD);
	    if (surveyUploadButtonUploadText != null) {
		storeOptions.setSurveyUploadButtonUpload(surveyUploadButtonUploadText);
	    }
	    String surveyUploadButtonCloseText = getTrimmedParameter(request, SURVEY_UPLOAD_BUTTON_CLOSE);
	    if (surveyUploadButtonCloseText != null) {
		storeOptions.setSurveyUploadButtonClose(surveyUploadButtonCloseText);
	    }
	    String surveyUploadButtonStartText = getTrimmedParameter(request, SURVEY_UPLOAD_BUTTON_START);
	    if (surveyUploadButtonStartText != null) {
		storeOptions.setSurveyUploadButtonStart(surveyUploadButtonStartText);
	    }
	    String surveyUploadButtonBackText = getTrimmedParameter(request, SURVEY_UPLOAD_BUTTON_BACK);
	    if (surveyUploadButtonBackText != null) {
		storeOptions.setSurveyUploadButtonBack(surveyUploadButtonBackText);
	    }
	    String surveyUploadNewTitleText = getTrimmedParameter(request, SURVEY_UPLOAD_NEW_TITLE);
	    if (surveyUploadNewTitleText != null) {
		storeOptions.setSurveyUploadNewTitle(surveyUploadNewTitleText);
	    }
	    String surveyUploadNewHelpText = getTrimmedParameter(request, SURVEY_UPLOAD_NEW_HELP);
	    if (surveyUploadNewHelpText != null) {
		storeOptions.setSurveyUploadNewHelp(surveyUploadNewHelpText);
	    }
	    String surveyUploadNewImageText = getTrimmedParameter(request, SURVEY_UPLOAD_NEW_IMAGE);
	    if (surveyUploadNewImageText != null) {
		storeOptions.setSurveyUploadNewImage(surveyUploadNewImageText);
	    }
	    String surveyUploadNewNameText = getTrimmedParameter(request, SURVEY_UPLOAD_NEW_NAME);
	    if (surveyUploadNewNameText != null) {
		storeOptions.setSurveyUploadNewName(surveyUploadNewNameText);
	    }
	    // From here on several parameter names are literals with no constant, and some are
	    // shortened, such as surveyUploadFileProc for the processing text. The form must send
	    // exactly these spellings.
	    String surveyUploadIdleText = getTrimmedParameter(request, "surveyUploadIdle");
	    if (surveyUploadIdleText != null) {
		storeOptions.setSurveyUploadIdle(surveyUploadIdleText);
	    }
            String surveyUploadInvalidFieldText = getTrimmedParameter(request, "surveyUploadInvalidField");
            if (surveyUploadInvalidFieldText != null) {
                storeOptions.setSurveyUploadInvalidField(surveyUploadInvalidFieldText);
            }
	    String surveyUploadFileWaitingForSizeText = getTrimmedParameter(request, "surveyUploadFileWaitingForSize");
	    if (surveyUploadFileWaitingForSizeText != null) {
		storeOptions.setSurveyUploadFileWaitingForSize(surveyUploadFileWaitingForSizeText);
	    }
	    String surveyUploadFileSizeNotAvailableText = getTrimmedParameter(request, "surveyUploadFileSizeNotAvail");
	    if (surveyUploadFileSizeNotAvailableText != null) {
		storeOptions.setSurveyUploadFileSizeNotAvailable(surveyUploadFileSizeNotAvailableText);
	    }
	    String surveyUploadFileLoadingText = getTrimmedParameter(request, "surveyUploadFileLoading");
	    if (surveyUploadFileLoadingText != null) {
		storeOptions.setSurveyUploadFileLoading(surveyUploadFileLoadingText);
	    }
	    String surveyUploadFileLoadErrorText = getTrimmedParameter(request, "surveyUploadFileLoadError");
	    if (surveyUploadFileLoadErrorText != null) {
		storeOptions.setSurveyUploadFileLoadError(surveyUploadFileLoadErrorText);
	    }
	    String surveyUploadFileProcessingText = getTrimmedParameter(request, "surveyUploadFileProc");
	    if (surveyUploadFileProcessingText != null) {
		storeOptions.setSurveyUploadFileProcessing(surveyUploadFileProcessingText);
	    }
	    String surveyUploadFileProcessingCompleteText = getTrimmedParameter(request, "surveyUploadFileProcComplete");
	    if (surveyUploadFileProcessingCompleteText != null) {
		storeOptions.setSurveyUploadFileProcessingComplete(surveyUploadFileProcessingCompleteText);
	    }
	    String surveyUploadFileProcessingAbortedText = getTrimmedParameter(request, "surveyUploadFileProcAborted");
	    if (surveyUploadFileProcessingAbortedText != null) {
		storeOptions.setSurveyUploadFileProcessingAborted(surveyUploadFileProcessingAbortedText);
	    }
	    String surveyUploadFileProcessingErrorText = getTrimmedParameter(request, "surveyUploadFileProcError");
	    if (surveyUploadFileProcessingErrorText != null) {
		storeOptions.setSurveyUploadFileProcessingError(surveyUploadFileProcessingErrorText);
	    }
	    String surveyUploadFileProcessingRevertErrorText = getTrimmedParameter(request, "surveyUploadFileProcRevertErr");
	    if (surveyUploadFileProcessingRevertErrorText != null) {
		storeOptions.setSurveyUploadFileProcessingRevertError(surveyUploadFileProcessingRevertErrorText);
	    }
	    String surveyUploadFileRemoveErrorText = getTrimmedParameter(request, "surveyUploadFileRemoveError");
	    if (surveyUploadFileRemoveErrorText != null) {
		storeOptions.setSurveyUploadFileRemoveError(surveyUploadFileRemoveErrorText);
	    }
	    String surveyUploadTapToCancelText = getTrimmedParameter(request, "surveyUploadTapToCancel");
	    if (surveyUploadTapToCancelText != null) {
		storeOptions.setSurveyUploadTapToCancel(surveyUploadTapToCancelText);
	    }
	    String surveyUploadTapToRetryText = getTrimmedParameter(request, "surveyUploadTapToRetry");
	    if (surveyUploadTapToRetryText != null) {
		storeOptions.setSurveyUploadTapToRetry(surveyUploadTapToRetryText);
	    }
	    String surveyUploadTapToUndoText = getTrimmedParameter(request, "surveyUploadTapToUndo");
	    if (surveyUploadTapToUndoText != null) {
		storeOptions.setSurveyUploadTapToUndo(surveyUploadTapToUndoText);
	    }
	    String surveyUploadFileTypeNotAllowedText = getTrimmedParameter(request, "surveyUploadFileTypeNotAllowed");
	    if (surveyUploadFileTypeNotAllowedText != null) {
		storeOptions.setSurveyUploadFileTypeNotAllowed(surveyUploadFileTypeNotAllowedText);
	    }
	    String surveyUploadMaxFileSizeExceededText = getTrimmedParameter(request, "surveyUploadMaxFileSizeExceed");
	    if (surveyUploadMaxFileSizeExceededText != null) {
		storeOptions.setSurveyUploadMaxFileSizeExceeded(surveyUploadMaxFileSizeExceededText);
	    }
	    String surveyUploadMaxFileSizeText = getTrimmedParameter(request, "surveyUploadMaxFileSize");
	    if (surveyUploadMaxFileSizeText != null) {
		storeOptions.setSurveyUploadMaxFileSize(surveyUploadMaxFileSizeText);
	    }
	    String surveyComebackHelpText = getTrimmedParameter(request, SURVEY_COMEBACK_HELP);
	    if (surveyComebackHelpText != null) {
		storeOptions.setSurveyComebackHelp(surveyComebackHelpText);
	    }
	    String surveyComebackEmailText = getTrimmedParameter(request, SURVEY_COMEBACK_EMAIL);
	    if (surveyComebackEmailText != null) {
		storeOptions.setSurveyComebackEmail(surveyComebackEmailText);
	    }
	    String surveyComebackEmailSubjectText = getTrimmedParameter(request, SURVEY_COMEBACK_EMAIL_SUBJECT);
	    if (surveyComebackEmailSubjectText != null) {
		storeOptions.setSurveyComebackEmailSubject(surveyComebackEmailSubjectText);
	    }
	    String surveyComebackEmailBodyText = getTrimmedParameter(request, SURVEY_COMEBACK_EMAIL_BODY);
	    if (surveyComebackEmailBodyText != null) {
		storeOptions.setSurveyComebackEmailBody(surveyComebackEmailBodyText);
	    }
	    String surveyComebackLinkSentText = getTrimmedParameter(request, SURVEY_COMEBACK_LINK_SENT);
	    if (surveyComebackLinkSentText != null) {
		storeOptions.setSurveyComebackLinkSent(surveyComebackLinkSentText);
	    }
	    String surveyComebackSendButtonText = getTrimmedParameter(request, SURVEY_COMEBACK_SEND_BUTTON);
	    if (surveyComebackSendButtonText != null) {
		storeOptions.setSurveyComebackSendButton(surveyComebackSendButtonText);
	    }
	    String surveyComebackInvalidEmailText = getTrimmedParameter(request, SURVEY_COMEBACK_INVALID_EMAIL);
	    if (surveyComebackInvalidEmailText != null) {
		storeOptions.setSurveyComebackInvalidEmail(surveyComebackInvalidEmailText);
	    }
	    String cancelButtonText = getTrimmedParameter(request, CANCEL_BUTTON);
	    if (cancelButtonText != null) {
		storeOptions.setCancelButton(cancelButtonText);
	    }
	    String surveyLoginInviteeIdText = getTrimmedParameter(request, SURVEY_LOGIN_INVITEE_ID);
	    if (surveyLoginInviteeIdText != null) {
		storeOptions.setSurveyLoginInviteeId(surveyLoginInviteeIdText);
	    }
	    String surveyLoginInviteeIdKeyText = getTrimmedParameter(request, SURVEY_LOGIN_INVITEE_ID_KEY);
	    if (surveyLoginInviteeIdKeyText != null) {
		storeOptions.setSurveyLoginInviteeIdKey(surveyLoginInviteeIdKeyText);
	    }
	    String surveyLoginPasswordText = getTrimmedParameter(request, SURVEY_LOGIN_PASSWORD);
	    if (surveyLoginPasswordText != null) {
		storeOptions.setSurveyLoginPassword(surveyLoginPasswordText);
	    }
	    String surveyLoginRespondentIdText = getTrimmedParameter(request, SURVEY_LOGIN_RESPONDENT_ID);
	    if (surveyLoginRespondentIdText != null) {
		storeOptions.setSurveyLoginRespondentId(surveyLoginRespondentIdText);
	    }
	    String surveyLoginTicketText = getTrimmedParameter(request, SURVEY_LOGIN_TICKET);
	    if (surveyLoginTicketText != null) {
		storeOptions.setSurveyLoginTicket(surveyLoginTicketText);
	    }
	    String surveyLoginButtonText = getTrimmedParameter(request, SURVEY_LOGIN_BUTTON);
	    if (surveyLoginButtonText != null) {
		storeOptions.setSurveyLoginButton(surveyLoginButtonText);
	    }
	    String surveyLoginReturnHelpText = getTrimmedParameter(request, SURVEY_LOGIN_RETURN_HELP);
	    if (surveyLoginReturnHelpText != null) {
		storeOptions.setSurveyLoginReturnHelp(surveyLoginReturnHelpText);
	    }
	    String surveyLoginPasswordHelpText = getTrimmedParameter(request, SURVEY_LOGIN_PASSWORD_HELP);
	    if (surveyLoginPasswordHelpText != null) {
		storeOptions.setSurveyLoginPasswordHelp(surveyLoginPasswordHelpText);
	    }
	    String surveyLoginInviteeHelpText = getTrimmedParameter(request, SURVEY_LOGIN_INVITEE_HELP);
	    if (surveyLoginInviteeHelpText != null) {
		storeOptions.setSurveyLoginInviteeHelp(surveyLoginInviteeHelpText);
	    }

            // Marks the survey as out of date whenever this method finishes, even when no field
            // was submitted. Sections and questions are marked only when they changed.
            surveyProxy.setIsUpToDate(false);
	    // debug only
	    log.debug("EditSurveyTextsAction.populateSurveyAttributes():"
              + " has populated survey attributes on survey/translation " 
              + surveyProxy.getSurveyId() 
              + " with language code " + surveyProxy.getLanguageCode());

        } catch (SurveySecurityException ex) {
            // Security and lock failures get a trace with the survey id and are rethrown. Setter
            // calls that succeeded before the failure stay on the proxy.
            ex.addMethodCallTrace("EditSurveyTextsAction().populateSurveyAttributes() could not update survey attributes , survey " 
                + surveyProxy.getSurveyId()); throw ex;
        } catch (LockException ex) {
            ex.addMethodCallTrace("Error EditSurveyTextsAction().populateSurveyAttributes() could not update survey attributes , survey "
                + surveyProxy.getSurveyId());
            throw ex;
        }
    }

    /**
     * Validator error messages are matched by zero-based position v to
     * validatorFieldName(questionNumber, v) and edited in place on the question's list. No
     * validator is added or removed.
     */
    private static void populateValidators(Question question, int questionNumber, HttpServletRequest request) {
        
	ArrayList validators = question.getValidators();
        for (int v = 0; v < validators.size(); v++) {
	    String errorMessage = getTrimmedParameter(request, EditSurveyTextHTMLUtils.validatorFieldName(questionNumber, v));
	    if (errorMessage != null) {
                Validator validator = (Validator) validators.get(v);
                validator.setErrorMessage(errorMessage);
            }
        }
        // debug
        log.debug("EditSurveyTextsAction.populateValidators(): has populated all validators to question" + questionNumber);
    }

    // ------------------------------------------------------------------------------
    // checking lengths of content
    
    /**
     * Checks if a length of the texts submitted by user in form do not exceed 
     * max length (value predefined in this class).
     */
    protected static void checkSurveyTextLengths(ActionMessages errors, 
    SurveyProxy surveyProxy, HttpServletRequest request, String companyLanguage) {
        // find locale
        Locale companyLocale = null;
        // A null company language falls back to the system-wide language. The locale only chooses
        // the label texts in error messages; the limits do not depend on it.
        if (companyLanguage == null) {
            companyLocale = new Locale(SystemGlobals.getLanguage());
        } else {
            companyLocale = new Locale(companyLanguage);
        }

        // check survey text lengths
        checkSurveyLengths(request, errors, surveyProxy, companyLocale); 
        
        // check all survey section lengths
        for (int i = 0; i < surveyProxy.getSurveySectionCount(); i++) {
            // Section numbers in field names are one-based, as in populateSections. Example label
            // for the second section: the section.noTitle text + "2: " + the section.title text.
            int sectionId = i + 1;

            String fieldName = EditSurveyTextHTMLUtils.sectionTitleFieldName(sectionId);
            int maxLength = MAX_LENGTH_SECTION_TITLE;
            // field label = 'section no:' + 'section title'
            String label = Utilities.getMessage("section.title", companyLocale);
            String type = Utilities.getMessage("section.noTitle", companyLocale) + sectionId + ": " + label;
            if (isTextTooLong(request, fieldName, maxLength)) {
                addMaxLengthMessage(errors, type, fieldName, companyLocale, maxLength);
            }
        }
        
        // check all question text lengths
        for (int i = 1; i <= surveyProxy.getQuestionCount(); i++) {
            // Questions are numbered from 1, as in populateQuestions, so the checked names match
            // the names the fill methods read. The locals below are reassigned before each check
            // within one question.
            String fieldName = null;
            int maxLength = 0;
            String label = null;
            Question question = surveyProxy.getQuestionAt(i);
	    QuestionDropdown dropdownQuestion = null;
            Dropdown dropdown = null;
            QuestionMatrix matrixQuestion = null;
            switch (question.getQuestionType()) {
                case Question.QUESTION_RATING: // rating scale
                    
                    // Uses the same indices as populateRatingQuestion: 0 is the minimum label
                    // (limit 100), 1 the maximum label (100), 2 the N/A label (50).
                    fieldName = EditSurveyTextHTMLUtils.ratingFieldName(i, 0);
                    maxLength = MAX_LENGTH_RATING_MIN_LABEL;
                    label = Utilities.getMessage("rating.minValueLabel", companyLocale);
                    checkQuestionTextLength(request, errors, i, label, fieldName, maxLength, companyLocale);

                    fieldName = EditSurveyTextHTMLUtils.ratingFieldName(i, 1);
                    maxLength = MAX_LENGTH_RATING_MAX_LABEL;
                    label = Utilities.getMessage("rating.maxValueLabel", companyLocale);
                    checkQuestionTextLength(request, errors, i, label, fieldName, maxLength, companyLocale);

                    fieldName =  EditSurveyTextHTMLUtils.ratingFieldName(i, 2);
                    maxLength = MAX_LENGTH_RATING_NA_LABEL;
                    label = Utilities.getMessage("rating.NALabel", companyLocale);
                    checkQuestionTextLength(request, errors, i, label, fieldName, maxLength, companyLocale);

                    break;
                case Question.QUESTION_NUMERIC: // numeric
                    
                    fieldName =  EditSurveyTextHTMLUtils.numericFieldName(i, 0);
                    maxLength = MAX_LENGTH_NUMERIC_PREFIX;
                    label = Utilities.getMessage("numeric.prefix", companyLocale);
                    checkQuestionTextLength(request, errors, i, label, fieldName, maxLength, companyLocale);
                         
                    fieldName =  EditSurveyTextHTMLUtils.numericFieldName(i, 1);
                    maxLength = MAX_LENGTH_NUMERIC_POSTFIX;
                    label = Utilities.getMessage("numeric.postfix", companyLocale);
                    checkQuestionTextLength(request, errors, i, label, fieldName, maxLength, companyLocale);

                    break;
                case Question.QUESTION_MATRIX: // matrix
                    matrixQuestion = (QuestionMatrix) question;
                    checkMatrixLengths(request, errors, 
                        matrixQuestion, i, companyLocale);
                    break;
		case Question.QUESTION_DROPDOWN: // dropdown
		    // The dropdown label is checked only when the stored dropdown has one, and each item i
		    // is checked at index i + 1 with type 3, as in populateDropdownTagFields. Message
		    // labels quote the stored text, not the submitted one.
		    dropdownQuestion = (QuestionDropdown) surveyProxy.getQuestionAt(i);
		    dropdown = dropdownQuestion.getDropdown();
		    if (dropdown != null) {
		        if (dropdown.getDropdownLabel() != null) {
			   fieldName = EditSurveyTextHTMLUtils.dropdownFieldName(i, 0, 0, 0, 3, 0);
			   maxLength = MAX_LENGTH_DROPDOWN_LABEL;
			   label = Utilities.getMessage("editSurveyText.Label", companyLocale) + " \"" + dropdown.getDropdownLabel() + "\"";
			   checkQuestionTextLength(request, errors, i, label, fieldName, maxLength, companyLocale);
	                } 
	                ArrayList items = dropdown.getItems();		
			for (int items_i = 0; items_i < items.size(); items_i++) {
	                    DropdownItem item = (DropdownItem) items.get(items_i);
			    fieldName = EditSurveyTextHTMLUtils.dropdownFieldName(i, 0, 0, 0, 3, items_i + 1);
			    maxLength = MAX_LENGTH_DROPDOWN_ITEM;
			    label = Utilities.getMessage("editSurveyText.Label", companyLocale) + " \"" + item.getItemName() + "\"";
			    checkQuestionTextLength(request, errors, i, label, fieldName, maxLength, companyLocale);
	                }
		    }
		    break;
		default:
		    break;
            }
	    // check tag field lengths.
	    checkTagFieldLengths(request, errors, question, i, companyLocale);

            // ALL:
            fieldName = EditSurveyTextHTMLUtils.textBeforeFieldName(i);
            // Text before and after are checked against 4000 for every question type. The
            // free-text label is checked only when free text is on for the question.
            maxLength = MAX_LENGTH_QUESTION_TEXT;
            label = Utilities.getMessage("editSurveyText.questionTextBefore", companyLocale);
            checkQuestionTextLength(request, errors, i, label, fieldName, maxLength, companyLocale);

            fieldName =  EditSurveyTextHTMLUtils.textAfterFieldName(i);
            maxLength = MAX_LENGTH_QUESTION_TEXT;
            label = Utilities.getMessage("editSurveyText.questionTextAfter", companyLocale);
            checkQuestionTextLength(request, errors, i, label, fieldName, maxLength, companyLocale);

            if (question.isFreeTextOn()) {
                fieldName =  EditSurveyTextHTMLUtils.freeTextFieldName(i);
                maxLength = MAX_LENGTH_FREE_TEXT_LABEL;
                label = Utilities.getMessage("editSurveyText.freeTextHeading", companyLocale);
                checkQuestionTextLength(request, errors, i, label, fieldName, maxLength, companyLocale);
            }
            
            // VALIDATORS:
            ArrayList validators = question.getValidators();
            // One check runs per existing validator, each with the same generic label, so several
            // messages for one question differ only in the field name they are filed under.
            for (int v = 0; v < validators.size(); v++) {
                fieldName = EditSurveyTextHTMLUtils.validatorFieldName(i, v);
                maxLength = MAX_LENGTH_VALIDATOR;
                label = Utilities.getMessage("question.validation", companyLocale);
                checkQuestionTextLength(request, errors, i, label, fieldName, maxLength, companyLocale);  
            }
        }
    }

    /**
     * All keys share MAX_LENGTH_SURVEY_TEXT. The label chain below has branches for more keys than
     * SURVEY_TEXT_LENGTH_KEYS holds, and a key with no branch uses the message survey.texts.<key>.
     * Messages carry the bare label with no question prefix.
     */
    private static void checkSurveyLengths(HttpServletRequest request, 
    ActionMessages errors, SurveyProxy surveyProxy, Locale companyLocale) {
        String[] parameterNames = SURVEY_TEXT_LENGTH_KEYS;
        String fieldName = null;
        int maxLength = MAX_LENGTH_SURVEY_TEXT;
        String label = "";
        for (int i = 0; i < parameterNames.length; i++) {
            fieldName = parameterNames[i];
            if (Utilities.stringEquals(fieldName , SURVEY_HEADING)) {
                label = Utilities.getMessage("survey.heading", companyLocale);
            } else if (Utilities.stringEquals(fieldName , SURVEY_HEADER)) {
                label = Utilities.getMessage("survey.texts.header", companyLocale);
            } else if (Utilities.stringEquals(fieldName , SURVEY_FOOTER)) {
                label = Utilities.getMessage("survey.texts.footer", companyLocale);
            } else if (Utilities.stringEquals(fieldName , SURVEY_INTRO)) {
                label = Utilities.getMessage("survey.texts.introduction", companyLocale);
            } else if (Utilities.stringEquals(fieldName , THANK_YOU_NOTE)) {
                label = Utilities.getMessage("editSurveyText.thankYouNote", companyLocale);
            } else if (Utilities.stringEquals(fieldName , START_BUTTON)) {
                // For a poll, the start button's label comes from poll.voteButtonLabel, so its
                // message uses the vote-button label.
                if (surveyProxy.isPoll()) {
                    label = Utilities.getMessage("poll.voteButtonLabel", companyLocale);
                } else {
                    label = Utilities.getMessage("survey.texts.startButtonTitle", companyLocale);
                }
            } else if (Utilities.stringEquals(fieldName , NEXT_BUTTON)) {
                label = Utilities.getMessage("survey.texts.nextButtonTitle", companyLocale);
            } else if (Utilities.stringEquals(fieldName , CANCEL_BUTTON)) {
                label = Utilities.getMessage("survey.texts.cancelButtonTitle", companyLocale);
            } else if (Utilities.stringEquals(fieldName , BACK_BUTTON)) {
                label = Utilities.getMessage("survey.texts.backButtonTitle", companyLocale);
            } else if (Utilities.stringEquals(fieldName , SAVE_BUTTON)) {
                label = Utilities.getMessage("survey.texts.saveReturnButtonTitle", companyLocale);
            } else if (Utilities.stringEquals(fieldName , FINISH_BUTTON)) {
                label = Utilities.getMessage("editSurveyText.finishButtonLabel", companyLocale);
            } else {
                label = Utilities.getMessage("survey.texts." + fieldName , companyLocale);
            }
            if (isTextTooLong(request, fieldName, maxLength)) {
                addMaxLengthMessage(errors, label, fieldName, companyLocale, maxLength);   
            }
        }
    }

    /**
     * Follows the same naming as populateTagFields: tag field index i becomes the modifier with
     * type 1. A dropdown tag field with no dropdown options is skipped, and its label is checked
     * only when one is stored.
     */
    private static void checkTagFieldLengths(HttpServletRequest request, ActionMessages errors,
	Question question, int questionNum, Locale companyLocale) {

	ArrayList tagFields = question.getTagFields();
	String fieldName = null;
	String label = null;
	int maxLength = 0;

	for (int i = 0; i < tagFields.size(); i++) {
	    QuestionTagField tagField = (QuestionTagField) tagFields.get(i);
	    // dropdown tag field
	    if (tagField.getTagFieldType() == QuestionTagField.DROPDOWN) {
		Dropdown dropdown = tagField.getDropdownOptions();
		if (dropdown != null) {
		    if (dropdown.getDropdownLabel() != null) {
			fieldName = EditSurveyTextHTMLUtils.dropdownFieldName(questionNum, 0, 0, i, 1, 0);
			maxLength = MAX_LENGTH_DROPDOWN_LABEL;
			label = Utilities.getMessage("editSurveyText.Label", companyLocale) + " \"" + dropdown.getDropdownLabel() + "\"";
			checkQuestionTextLength(request, errors, questionNum, label, fieldName, maxLength, companyLocale);
		    } 
		    ArrayList items = dropdown.getItems();		
		    for (int items_i = 0; items_i < items.size(); items_i++) {
			DropdownItem item = (DropdownItem) items.get(items_i);
			fieldName = EditSurveyTextHTMLUtils.dropdownFieldName(questionNum, 0, 0, i, 1, items_i + 1);
			maxLength = MAX_LENGTH_DROPDOWN_ITEM;
			label = Utilities.getMessage("editSurveyText.Label", companyLocale) + " \"" + item.getItemName() + "\"";
			checkQuestionTextLength(request, errors, questionNum, label, fieldName, maxLength, companyLocale);
		    }
		}
	    }
	}
    }

    /**
     * Group headings are checked by array index. Cells are walked row by row through
     * cells[column][row], the same walk as populateMatrixQuestion. Label and image cells check the
     * cell label field, and dropdown cells check the label and items with type 2 in row, column
     * order.
     */
    private static void checkMatrixLengths(HttpServletRequest request, 
    ActionMessages errors, QuestionMatrix matrixQuestion, int questionNum, Locale companyLocale) {
        String fieldName = null;
        String label = null;
        int maxLength = 0;

        Dropdown dropdown = null;
	QuestionMatrixGroup[] groups = matrixQuestion.getGroups();
	for (int groups_i = 0; groups_i < groups.length; groups_i++) {
	    QuestionMatrixGroup group = groups[groups_i];
	    fieldName = EditSurveyTextHTMLUtils.matrixGroupFieldName(questionNum, groups_i);
	    maxLength = MAX_LENGTH_MATRIX_GROUP_HEADING;
	    label = Utilities.getMessage("editSurveyText.Label", companyLocale) + " \"" + group.getHeading() + "\"";
	    checkQuestionTextLength(request, errors, questionNum, label, fieldName, maxLength, companyLocale);
	}

        QuestionMatrixCell[][] cells = matrixQuestion.getCells();
        for (int k = 0; k < matrixQuestion.getRowCount(); k++) {
            for (int i = 0; i < matrixQuestion.getColumnCount() ; i++) {
                QuestionMatrixCell cell = cells[i][k];
                if (cell != null) {
                    switch (cell.getType()) {
                        case QuestionMatrixCell.LABEL: // simple label
                        // IMAGE falls through into the LABEL case and shares its label-length
                        // check.
                        case QuestionMatrixCell.IMAGE:
                        {
                            fieldName = EditSurveyTextHTMLUtils.matrixCellFieldName(questionNum, i, k);
                            maxLength = MAX_LENGTH_MATRIX_CELL_LABEL;
                            label = Utilities.getMessage("editSurveyText.Label", companyLocale) + " \"" + cell.getLabel() + "\"";
                            checkQuestionTextLength(request, errors, questionNum, label, fieldName, maxLength, companyLocale);
                            break;
                        }
                        case QuestionMatrixCell.DROPDOWN: { // dropdown
			    dropdown = cell.getDropdown();
			    if (dropdown != null) {
			        if (dropdown.getDropdownLabel() != null) {
			           fieldName = EditSurveyTextHTMLUtils.dropdownFieldName(questionNum, k, i, 0, 2, 0);
			           maxLength = MAX_LENGTH_DROPDOWN_LABEL;
			           label = Utilities.getMessage("editSurveyText.Label", companyLocale) + " \"" + dropdown.getDropdownLabel() + "\"";
			           checkQuestionTextLength(request, errors, questionNum, label, fieldName, maxLength, companyLocale);
			        } 
			        ArrayList items = dropdown.getItems();		
				for (int items_i = 0; items_i < items.size(); items_i++) {
				    DropdownItem item = (DropdownItem) items.get(items_i);
				    fieldName = EditSurveyTextHTMLUtils.dropdownFieldName(questionNum, k, i, 0, 2, items_i + 1);
				    maxLength = MAX_LENGTH_DROPDOWN_ITEM;
				    label = Utilities.getMessage("editSurveyText.Label", companyLocale) + " \"" + item.getItemName() + "\"";
				    checkQuestionTextLength(request, errors, questionNum, label, fieldName, maxLength, companyLocale);
				}
                            }
                            break;
			}
                        default: {
			    break;
			}
		    } // switch
		} // != null
	    } // loop column
	} // loop row	
    }

    /** 
     * Checks the length of one question field and adds an error message
     * ("Question n: label") if the text is too long.
     */
    private static void checkQuestionTextLength(HttpServletRequest request, 
        ActionMessages errors, int questionNumber, String label, String fieldName, int maxLength,
        Locale companyLocale) {
         
        // The message text is prefixed with the question number. Example: for question 4 it reads
        // the question word + " 4: " + label, filed under the field's own name.
        if (isTextTooLong(request, fieldName, maxLength)) {
            String questionWord = Utilities.getMessage("global.question", companyLocale);
            addMaxLengthMessage(errors, questionWord + " " + questionNumber + ": " + label, fieldName, companyLocale, maxLength);       
        }
    }

    /**
     * Reads the raw parameter without trimming, so surrounding spaces count toward the length.
     * Absent and empty fields never fail. Example with maxLength 100: 100 characters pass and 101
     * fail.
     */
    private static boolean isTextTooLong(HttpServletRequest request, String fieldName, int maxLength) {
        String text = request.getParameter(fieldName);
        if (Utilities.isNullOrEmpty(text)) {
            return false;
        } else {
            if (maxLength < text.length()) {
                return true;
            } else {
                return false;
            }
        }
    }

    private static void addMaxLengthMessage(ActionMessages errors, String messageData, String fieldName, Locale companyLocale, int maxLength) {
            // Files a Struts message under the field name as its property, using the key
            // global.maxLength and the arguments description and limit, with the limit turned into
            // text.
            errors.add(fieldName, new ActionMessage("global.maxLength", messageData, "" + maxLength));
    }
}
