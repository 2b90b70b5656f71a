/*
 * Copies edited survey text from an HTTP request into a SurveyProxy and checks the submitted
 * lengths before that happens. loadSurveyFromRequest runs loadSurveyHeadings, loadSections and
 * loadQuestions in that order. The section and question steps work on clones, overwrite only the
 * fields whose request parameter is present, and write a clone back only when it differs from the
 * original. Parameter names come from QuestionHtmlBuilder id methods, and the validation methods
 * build the same ids, so the loader and its checks address the same form fields. All members are
 * static; the only shared state is the logger, the key arrays and the public, mutable length
 * limits.
 */
package com.bridalix.survey.view.admin.survey;

import com.bridalix.survey.persistence.PersistenceException;

import com.bridalix.survey.business.SurveySecurityException;
import com.bridalix.survey.business.LockException;
import com.bridalix.survey.business.Dropdown;
import com.bridalix.survey.business.DropdownItem;
import com.bridalix.survey.business.QuestionDropdown;
import com.bridalix.survey.business.SurveyTexts;
import com.bridalix.survey.business.QuestionMultiple;
import com.bridalix.survey.business.QuestionNumeric;
import com.bridalix.survey.business.PipingStringList;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.RespondentsExistException;
import com.bridalix.survey.business.QuestionMatrix;
import com.bridalix.survey.business.QuestionMatrixCell;
import com.bridalix.survey.business.QuestionMatrixGroup;
import com.bridalix.survey.business.QuestionMultipleOption;
import com.bridalix.survey.business.QuestionTagField;
import com.bridalix.survey.business.QuestionRating;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.SurveyInvitation;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.User;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.business.Validator;
import com.bridalix.survey.business.SurveySection;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.util.OptionBean;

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
 * Holds no instance state: every method is static and works only on its arguments and the static
 * fields below, so it can be called from any request without setup.
 */
public class SurveyParameterLoader {
    /**
     * One logger shared by all calls; the loaders write a debug line after each part they finish.
     */
    protected static Logger log = Logger.getLogger(LookupStrings.MessageTable.lookup(527645));
    
    /* --- Survey Labels --- */
    
    protected final static String inviteeHelpKey = "surveyLoginInviteeHelp";
    protected final static String passwordHelpKey = "surveyLoginPasswordHelp";
    protected final static String returnHelpKey = "surveyLoginReturnHelp";
    protected final static String loginButtonKey = "surveyLoginButton";
    protected final static String ticketKey = "surveyLoginTicket";
    protected final static String respondentIdKey = "surveyLoginRespondentId";
    protected final static String passwordKey = "surveyLoginPassword";
    protected final static String inviteeKeyKey = "surveyLoginInviteeIdKey";
    protected final static String inviteeIdKey = "surveyLoginInviteeId";
    protected final static String comebackInvalidEmailKey = "surveyComebackInvalidEmail";
    protected final static String comebackSendButtonKey = "surveyComebackSendButton";
    protected final static String comebackLinkSentKey = "surveyComebackLinkSent";
    protected final static String comebackEmailBodyKey = "surveyComebackEmailBody";
    protected final static String comebackEmailSubjectKey = "surveyComebackEmailSubject";
    protected final static String comebackEmailKey = "surveyComebackEmail";
    protected final static String comebackHelpKey = "surveyComebackHelp";
    protected final static String uploadNewNameKey = "surveyUploadNewName";
    protected final static String uploadNewImageKey = "surveyUploadNewImage";
    protected final static String uploadNewHelpKey = "surveyUploadNewHelp";
    protected final static String uploadNewTitleKey = "surveyUploadNewTitle";
    protected final static String uploadButtonBackKey = "surveyUploadButtonBack";
    protected final static String uploadButtonStartKey = "surveyUploadButtonStart";
    protected final static String uploadButtonCloseKey = "surveyUploadButtonClose";
    protected final static String uploadButtonUploadKey = "surveyUploadButtonUpload";
    protected final static String uploadButtonSelectKey = "surveyUploadButtonSelect";
    protected final static String uploadSelectLabelKey = "surveyUploadSelectLabel";
    protected final static String uploadSelectHelpKey = "surveyUploadSelectHelp";
    protected final static String uploadSelectTitleKey = "surveyUploadSelectTitle";
    protected final static String uploadTooBigKey = "surveyUploadTooBig";
    protected final static String uploadImagesOnlyKey = "surveyUploadImagesOnly";
    protected final static String uploadFileNotFoundKey = "surveyUploadFileNotFound";
    protected final static String uploadImageNameKey = "surveyUploadImageName";
    protected final static String uploadDeniedKey = "surveyUploadDenied";
    protected final static String cancelButtonKey = "cancelButton";
    protected final static String thankYouNoteKey = "thankYouNote";
    protected final static String footerKey = "surveyFooter";
    protected final static String headerKey = "surveyHeader";
    protected final static String backButtonKey = "backButton";
    protected final static String startButtonKey = "startButton";
    protected final static String saveButtonKey = "saveButton";
    protected final static String nextButtonKey = "nextButton";
    protected final static String finishButtonKey = "finishButton";
    protected final static String introKey = "surveyIntro";
    protected final static String headingKey = "surveyHeading";

    static final String[] messageKeys = { LookupStrings.MessageTable.lookup(527115),
            LookupStrings.MessageTable.lookup(527091), LookupStrings.MessageTable.lookup(527069),
            LookupStrings.MessageTable.lookup(527051), LookupStrings.MessageTable.lookup(527033), LookupStrings.MessageTable.lookup(527009),
            LookupStrings.MessageTable.lookup(526989), LookupStrings.MessageTable.lookup(526965), LookupStrings.MessageTable.lookup(526944),
            LookupStrings.MessageTable.lookup(526845), LookupStrings.MessageTable.lookup(526787), LookupStrings.MessageTable.lookup(526762),
            LookupStrings.MessageTable.lookup(526705), LookupStrings.MessageTable.lookup(526649), LookupStrings.MessageTable.lookup(526592),
            LookupStrings.MessageTable.lookup(526572), LookupStrings.MessageTable.lookup(526553),
            LookupStrings.MessageTable.lookup(526350), LookupStrings.MessageTable.lookup(526329), LookupStrings.MessageTable.lookup(526309),
            LookupStrings.MessageTable.lookup(526288), LookupStrings.MessageTable.lookup(526265), LookupStrings.MessageTable.lookup(526241),
            LookupStrings.MessageTable.lookup(526217),
            LookupStrings.MessageTable.lookup(526192), LookupStrings.MessageTable.lookup(526167), LookupStrings.MessageTable.lookup(526143),
            LookupStrings.MessageTable.lookup(526120), LookupStrings.MessageTable.lookup(526066),
            LookupStrings.MessageTable.lookup(526047), LookupStrings.MessageTable.lookup(526024), LookupStrings.MessageTable.lookup(525999),
            LookupStrings.MessageTable.lookup(525977), LookupStrings.MessageTable.lookup(525958),
            LookupStrings.MessageTable.lookup(525858), LookupStrings.MessageTable.lookup(525845), LookupStrings.MessageTable.lookup(525722),
            LookupStrings.MessageTable.lookup(525542), LookupStrings.MessageTable.lookup(525690), LookupStrings.MessageTable.lookup(526514),
            LookupStrings.MessageTable.lookup(525628), LookupStrings.MessageTable.lookup(525586), LookupStrings.MessageTable.lookup(521508),
            LookupStrings.MessageTable.lookup(525473) };
    /**
     * Request parameter names that validateLabelKeys checks against defaultLabelMaxLength; all six
     * also appear in messageKeys. Each entry is compared against a chain of looked-up keys in
     * validateLabelKeys to pick its display name.
     */
    static final String[] labelKeys = { LookupStrings.MessageTable.lookup(525473), LookupStrings.MessageTable.lookup(525542), LookupStrings.MessageTable.lookup(525690),
            LookupStrings.MessageTable.lookup(525628), LookupStrings.MessageTable.lookup(526514), LookupStrings.MessageTable.lookup(525586) };

    // this is the default for labels
    public static int defaultLabelMaxLength = 255;
    /**
     * Used by validateSurveyParameters as the cap on every section heading parameter, not for
     * uploads in this class.
     */
    public static int uploadNameMaxLength = 255;
    /**
     * Cap applied to each question's text-before (helpTextId) and text-after (headingId)
     * parameters; the limits are public and non-final, so assigning to one changes validation for
     * every later request.
     */
    public static int longTextMaxLength = 4000;


    /* --- Question Parameters --- */

    public static int choiceTextMaxLength = 100;
    /**
     * In validateSurveyParameters the rating question's three optionId parameters use
     * choiceTextMaxLength, choiceValueMaxLength and choiceHelpMaxLength for indexes 0, 1 and 2, so
     * these three values become 100, 100 and 50 characters for those fields.
     */
    public static int choiceValueMaxLength = 100;
    public static int choiceHelpMaxLength = 50;
    public static int itemLabelMaxLength = 255;
    public static int helpTextMaxLength = 255;
    public static int dropdownTextMaxLength = 255;
    public static int dropdownItemMaxLength = 255;
    public static int groupHeadingMaxLength = 255; // this is the max length for each matrix group heading
    public static int cellLabelMaxLength = 255; // this is the max length for each matrix cell heading
    public static int dropdownLabelMaxLength = 255; // Max for dropdown label
    public static int dropdownItemNameMaxLength = 255; // Max for dropdown item names


    /**
	 * Checks if date1 is strictly earlier than date2.
	 * @return true if date1 less than date2
	 */
	public static boolean isEarlier(long date1, long date2){
		// The comparison is strict: equal timestamps give false, for example isEarlier(1000, 1000)
		// returns false while isEarlier(999, 1000) logs and returns true.
		if (date1 < date2){
			log.info(LookupStrings.MessageTable.lookup(529435));
			return true;
		}
		else
			return false;
	}


    /**
     * Returns an arraylist of parameter names from a request which are to be ignored. 
     */
    public static ArrayList getIgnoredParameterNames() {
        // A new list is built on every call, so a caller may add to or remove from it without
        // affecting later calls; getInviteeParameters compares request names against it with
        // exact, case-sensitive matching.
        ArrayList result = new ArrayList();
        result.add(LookupStrings.MessageTable.lookup(529372));
        result.add(LookupStrings.MessageTable.lookup(315999));
        result.add(LookupStrings.MessageTable.lookup(484862));
        result.add(LookupStrings.MessageTable.lookup(193623));
        result.add(LookupStrings.MessageTable.lookup(167193));
        result.add(LookupStrings.MessageTable.lookup(529392));
        result.add(LookupStrings.MessageTable.lookup(483645));
        result.add(LookupStrings.MessageTable.lookup(529406));
        result.add(LookupStrings.MessageTable.lookup(529421));
        result.add(LookupStrings.MessageTable.lookup(503162));
        result.add(LookupStrings.MessageTable.lookup(494072));
        return result;
    }

    /**
     * Returns a String array containing the invitation url and its date, formatted for the user.
     */
    public static String[] getDateInfo(User2 user, SurveyInvitation invitation, String locale) {
        // The date format comes from the user's settings through Utilities.getDateFormat, and the
        // invitation's record id is read as milliseconds since the epoch for the Date; the
        // returned array always has two entries, the url first and the formatted date second.
        SimpleDateFormat dateFormat = Utilities.getDateFormat(user);
        long dateAdded = invitation.getRecordId();
        String url = invitation.getUrl();
        return new String[] { url, dateFormat.format(new Date(dateAdded)) };
    }


    /**
     * 
     * Returns a formatted string with user or invitation information.
     * It is built from the invitation title and message if hasInvitation is set,
     * otherwise from the user's login and e-mail.
     */
    public static String buildRecipientLine(User user, SurveyInvitation invitation, boolean hasInvitation, String locale) {
        // With an invitation, only the invitation is read and the user may be any value; without
        // one, only the user and its user info are read, so both must be non-null in that branch.
        if (hasInvitation) {
            String header = invitation.getTitle();
            // A null or empty invitation title is replaced by a localized default, so the line
            // never ends with a missing title.
            if (Utilities.isNullOrEmpty(header))
                header =  Utilities.getLocalizedText(LookupStrings.MessageTable.lookup(529296), locale);
            String info =  Utilities.getLocalizedText(LookupStrings.MessageTable.lookup(529332), locale) + LookupStrings.MessageTable.lookup(405107) + header;
            String detail = invitation.getMessage();

            // The message is appended wrapped between two looked-up strings only when it has text,
            // so an empty message leaves just the label and title.
            if (!Utilities.isNullOrEmpty(detail))
                info += LookupStrings.MessageTable.lookup(90850) + detail + LookupStrings.MessageTable.lookup(214637);
            return info;
        } else {
            String header = user.getLogin();
            // A null login becomes the empty string so the concatenation below does not insert the
            // word null.
            if (header == null)
                header = "";
            String info =  Utilities.getLocalizedText(LookupStrings.MessageTable.lookup(529360), locale) + LookupStrings.MessageTable.lookup(405107) + header;
            // Calls getUserInfo() without a null check, so a user with no user info fails here;
            // the e-mail is appended in the same wrapped form as the invitation message.
            String mail = user.getUserInfo().getEmail();
            if (!Utilities.isNullOrEmpty(mail))
                info += LookupStrings.MessageTable.lookup(90850) + mail + LookupStrings.MessageTable.lookup(214637);
            return info;
        }
    }


    /**
     * Returns one OptionBean per request parameter whose name is not in the ignore list, each
     * pairing a display label with the trimmed value; the order follows the request's parameter
     * enumeration.
     */
    public static ArrayList getInviteeParameters(HttpServletRequest req, String locale) {
        ArrayList result = new ArrayList();
        ArrayList ignore = getIgnoredParameterNames();
        // go through the invitee parameters and create the list
        Enumeration e = req.getParameterNames();
        while (e.hasMoreElements()) {
            // Concatenating with the empty string turns the enumeration element into a String for
            // the list lookup and the getParameter call.
            String name = e.nextElement() + "";
            if (ignore.contains(name))
                continue;
            // getTrimmedParameter gives the trimmed value, or the looked-up blank text when the
            // value is only whitespace, so a blank field still produces an entry below.
            String value = getTrimmedParameter(req, name);
            // The label is resolved from the map built for this locale; names not in the map fall
            // back to the rules in lookupInviteeLabel.
            String desc = lookupInviteeLabel(createInviteeLabelMap(locale), name, locale);
            // anything given
            if (!Utilities.isNullOrEmpty(value) || value.equals(LookupStrings.MessageTable.lookup(95443)))
                result.add(new OptionBean(desc, value));
        }
        return result;
    }

    /* ===========================
     * ====== MODIFICATION =======
     * ===========================
     */

    // Load the survey from the parameters in the given request to the given survey object.
    public static void loadSurveyFromRequest(SurveyProxy survey, HttpServletRequest request)
        throws LockException, SurveySecurityException, PersistenceException, RespondentsExistException {

        // The order is fixed: headings first, then sections, then questions. An exception from a
        // later step leaves the changes from the earlier steps already applied to the proxy.
        loadSurveyHeadings(survey, request);
        loadSections(survey, request);
        loadQuestions(survey, request);
    }

    // Load only sections and questions from the given request to the given survey object.
    public static void loadSurveyContent(SurveyProxy survey, HttpServletRequest request)
        throws LockException, SurveySecurityException, PersistenceException, RespondentsExistException {

        // Same as loadSurveyFromRequest without the survey-level texts, so neither the heading
        // setters nor the unconditional setIsUpToDate(false) of loadSurveyHeadings run here.
        loadSections(survey, request);
        loadQuestions(survey, request);
    }


    /**
     * A map hit wins when it is non-empty. Otherwise a name starting with the looked-up prefix
     * gets a localized label built from two localized texts around the name's second character.
     * For a name whose second character is 4, that character 4 appears between them, so such a
     * name must have at least two characters. Any other name is used as its own label.
     */
    private static String lookupInviteeLabel(HashMap map, String param, String locale) {
        String result = ((String)map.get(param));
        if (Utilities.isNullOrEmpty(result)) {
            if (param.startsWith(LookupStrings.MessageTable.lookup(3028))) {
                result =  Utilities.getLocalizedText(LookupStrings.MessageTable.lookup(189927), locale) + LookupStrings.MessageTable.lookup(405107) + param.charAt(1) + LookupStrings.MessageTable.lookup(405107) +  Utilities.getLocalizedText(LookupStrings.MessageTable.lookup(529276), locale);
            } else {
                result = param;
            }
        }
        return result;
    }
    
    /**
     * Maps request parameter names to localized labels for one locale; each put on a key that is
     * already present replaces the earlier label, and the map is rebuilt on every call, so it
     * always follows the locale passed in.
     */
    private static HashMap createInviteeLabelMap(String locale) {
        HashMap result = new HashMap();
        result.put(LookupStrings.MessageTable.lookup(526965),  Utilities.getLocalizedText(LookupStrings.MessageTable.lookup(501826), locale));
        result.put(LookupStrings.MessageTable.lookup(527069),  Utilities.getLocalizedText(LookupStrings.MessageTable.lookup(502056), locale));
        result.put(LookupStrings.MessageTable.lookup(525690),  Utilities.getLocalizedText(LookupStrings.MessageTable.lookup(525660), locale));
        result.put(LookupStrings.MessageTable.lookup(527009),  Utilities.getLocalizedText(LookupStrings.MessageTable.lookup(501996), locale));
        result.put(LookupStrings.MessageTable.lookup(527091),  Utilities.getLocalizedText(LookupStrings.MessageTable.lookup(525513), locale));
        result.put(LookupStrings.MessageTable.lookup(527033),  Utilities.getLocalizedText(LookupStrings.MessageTable.lookup(501936), locale));
        result.put(LookupStrings.MessageTable.lookup(526845),  Utilities.getLocalizedText(LookupStrings.MessageTable.lookup(526814), locale));
        result.put(LookupStrings.MessageTable.lookup(527115),  Utilities.getLocalizedText(LookupStrings.MessageTable.lookup(501714), locale));
        result.put(LookupStrings.MessageTable.lookup(525628),  Utilities.getLocalizedText(LookupStrings.MessageTable.lookup(525599), locale));
        result.put(LookupStrings.MessageTable.lookup(527051),  Utilities.getLocalizedText(LookupStrings.MessageTable.lookup(501666), locale));
        result.put(LookupStrings.MessageTable.lookup(525586),  Utilities.getLocalizedText(LookupStrings.MessageTable.lookup(525553), locale));
        result.put(LookupStrings.MessageTable.lookup(526944),  Utilities.getLocalizedText(LookupStrings.MessageTable.lookup(501772), locale));
        result.put(LookupStrings.MessageTable.lookup(526989),  Utilities.getLocalizedText(LookupStrings.MessageTable.lookup(501884), locale));
        result.put(LookupStrings.MessageTable.lookup(526241),  Utilities.getLocalizedText(LookupStrings.MessageTable.lookup(497355), locale));
        result.put(LookupStrings.MessageTable.lookup(525958),  Utilities.getLocalizedText(LookupStrings.MessageTable.lookup(497467), locale));
        result.put(LookupStrings.MessageTable.lookup(526217),  Utilities.getLocalizedText(LookupStrings.MessageTable.lookup(497243), locale));
        result.put(LookupStrings.MessageTable.lookup(526309),  Utilities.getLocalizedText(LookupStrings.MessageTable.lookup(497673), locale));
        result.put(LookupStrings.MessageTable.lookup(525977),  Utilities.getLocalizedText(LookupStrings.MessageTable.lookup(497569), locale));
        result.put(LookupStrings.MessageTable.lookup(526167),  Utilities.getLocalizedText(LookupStrings.MessageTable.lookup(497298), locale));
        result.put(LookupStrings.MessageTable.lookup(526350),  Utilities.getLocalizedText(LookupStrings.MessageTable.lookup(497720), locale));
        result.put(LookupStrings.MessageTable.lookup(525977),  Utilities.getLocalizedText(LookupStrings.MessageTable.lookup(497569), locale));
        result.put(LookupStrings.MessageTable.lookup(525542),  Utilities.getLocalizedText(LookupStrings.MessageTable.lookup(525513), locale));
        result.put(LookupStrings.MessageTable.lookup(526143),  Utilities.getLocalizedText(LookupStrings.MessageTable.lookup(497917), locale));
        result.put(LookupStrings.MessageTable.lookup(526066),  Utilities.getLocalizedText(LookupStrings.MessageTable.lookup(497972), locale));
        result.put(LookupStrings.MessageTable.lookup(526120),  Utilities.getLocalizedText(LookupStrings.MessageTable.lookup(526090), locale));
        result.put(LookupStrings.MessageTable.lookup(526265),  Utilities.getLocalizedText(LookupStrings.MessageTable.lookup(497190), locale));
        result.put(LookupStrings.MessageTable.lookup(525999),  Utilities.getLocalizedText(LookupStrings.MessageTable.lookup(497512), locale));
        result.put(LookupStrings.MessageTable.lookup(526192),  Utilities.getLocalizedText(LookupStrings.MessageTable.lookup(497410), locale));
        result.put(LookupStrings.MessageTable.lookup(526288),  Utilities.getLocalizedText(LookupStrings.MessageTable.lookup(497816), locale));
        result.put(LookupStrings.MessageTable.lookup(526024),  Utilities.getLocalizedText(LookupStrings.MessageTable.lookup(497620), locale));
        result.put(LookupStrings.MessageTable.lookup(525845),  Utilities.getLocalizedText(LookupStrings.MessageTable.lookup(525825), locale));
        result.put(LookupStrings.MessageTable.lookup(525473),  Utilities.getLocalizedText(LookupStrings.MessageTable.lookup(525458), locale));
        result.put(LookupStrings.MessageTable.lookup(525858),  Utilities.getLocalizedText(LookupStrings.MessageTable.lookup(503921), locale));
        result.put(LookupStrings.MessageTable.lookup(525722),  Utilities.getLocalizedText(LookupStrings.MessageTable.lookup(525702), locale));
        result.put(LookupStrings.MessageTable.lookup(525761),  Utilities.getLocalizedText(LookupStrings.MessageTable.lookup(525735), locale));
        result.put(LookupStrings.MessageTable.lookup(525806),  Utilities.getLocalizedText(LookupStrings.MessageTable.lookup(525780), locale));
        return result;
    }

    /**
     * Has three outcomes: null when the parameter is absent, which every loader treats as leave
     * the field unchanged; the looked-up blank text when the value is only whitespace; otherwise
     * the trimmed value, so "  Next  " becomes "Next". A field that was blanked is therefore
     * overwritten rather than skipped.
     */
    private static String getTrimmedParameter(HttpServletRequest r, String param) {
        String result = r.getParameter(param);
        if (result == null)
            return null;
        if (result.trim().equals(""))
            return LookupStrings.MessageTable.lookup(95443);
        else
            return result.trim();
    }

    // ===================
    // LOAD QUESTION PARTS
    // ===================

    private static void loadDropdownQuestion(QuestionDropdown question, int questionNo, HttpServletRequest request) {
        // Type 3 with column, row and tag field all zero addresses the single dropdown of a
        // dropdown question; validateSurveyParameters builds the same ids with dropdownOptionId(i,
        // 0, 0, 0, 3, ...).
        loadDropdown(question.getDropdown(), questionNo, 0, 0 ,0 , 3, request);
    }


    private static void loadTagDropdowns(Question question, int questionNo, HttpServletRequest request) {
        // Only tag fields of type 1 carry dropdowns, and each one's index in the question is
        // passed on so its parameter ids stay distinct from the other tag fields.
        int count = question.getTagFieldCount();
        if (count > 0)  {
            for (int i = 0; i < count; i++) {
                QuestionTagField field = question.getTagFieldAt(i);
                if (field.getTagFieldType() == 1) {
                    loadTagDropdown(field.getDropdownOptions(), questionNo, request, i);
                }
            }
        }
    }
    
    private static void loadTagDropdown(Dropdown dropdown, int questionNo, HttpServletRequest request, int row){
        // The row argument goes into the tag field position of the id with type 1, while column
        // and row stay zero; validateTagDropdowns uses the same layout.
        loadDropdown(dropdown, questionNo, 0, 0, row, 1, request);
    }
    
    private static void loadCellDropdown(Dropdown dropdown, int questionNo, HttpServletRequest request, int col, int row) {
        // Type 2 with the cell's column and row and a zero tag field, matching the ids checked in
        // validateMatrix.
        loadDropdown(dropdown, questionNo, col, row, 0, 2, request);
    }
    
    /**
     * Index 0 of the generated id is the dropdown label and items use indexes 1 to n, so item i is
     * read from index i + 1. For a dropdown with three items the item ids use indexes 1, 2 and 3.
     * Only existing items are renamed; extra parameters in the request are ignored and items are
     * never added or removed.
     */
    private static void loadDropdown(Dropdown dropdown, int questionNo,int col, int row, int tagFieldNo, int type,   HttpServletRequest request) {
        ArrayList dropdownItems = dropdown.getDropdownItems();
        String newDropdownLabel = getTrimmedParameter(request, QuestionHtmlBuilder.dropdownOptionId(questionNo, col, row, tagFieldNo, type, 0));
        if (newDropdownLabel != null)
            dropdown.setDropdownLabel(newDropdownLabel);

        for (int i = 0; i < dropdownItems.size(); i++) {
            String dropdownItem = getTrimmedParameter(request, QuestionHtmlBuilder.dropdownOptionId(questionNo, col, row, tagFieldNo, type, i + 1));
            if (dropdownItem != null)
                ((DropdownItem)dropdownItems.get(i)).setItemName(dropdownItem);
        }
        // The list was changed in place through its items; it is passed back to the dropdown here
        // so the dropdown holds the updated list.
        dropdown.setDropdownItems(dropdownItems);
        log.debug(LookupStrings.MessageTable.lookup(529193) + questionNo);
    }

    /**
     * Group headings come from attributeId(questionNo, i). Cells are visited column by column but
     * the array is indexed [row][col], so the cells array must have getRowCount() rows of at least
     * getColumnCount() entries.
     */
    private static void loadMatrix(QuestionMatrix matrix, int questionNo, HttpServletRequest request) {

        QuestionMatrixGroup[] groups = matrix.getGroups();
        QuestionMatrixCell[][] cells = matrix.getCells();

        for (int i = 0; i < groups.length; i++) {
            QuestionMatrixGroup group = groups[i];
            String groupHeading = getTrimmedParameter(request, QuestionHtmlBuilder.attributeId(questionNo, i));
            if (groupHeading != null)
                group.setHeading(groupHeading);
        }
        for (int col = 0; col < matrix.getColumnCount(); col++) {
            for (int row = 0; row < matrix.getRowCount(); row++) {
                QuestionMatrixCell cell = cells[row][col];
                if (cell != null) {
                    // Type 2 cells have their dropdown loaded, type 1 cells have their label
                    // loaded, and the help text below is read for every non-null cell whatever its
                    // type.
                    if (cell.getType() == 2)  {
                        loadCellDropdown(cell.getDropdown(), questionNo, request, col, row);
                    }

                    if (cell.getType() == 1) {
                        String newLabel = getTrimmedParameter(request, QuestionHtmlBuilder.matrixCellId(questionNo, row, col));
                        if (newLabel != null) 
                            cell.setLabel(newLabel);
                    }
                    String newHelpText = getTrimmedParameter(request, QuestionHtmlBuilder.matrixHelpId(questionNo, row, col));
                    if (newHelpText != null)
                        cell.setHelpText(newHelpText);
                }
            }
        }
        // The heading label parameter of the question, when present, becomes the matrix's
        // show-hidden-rows label.
        String groupType = getTrimmedParameter(request, QuestionHtmlBuilder.headingLabelId(questionNo));
        if (groupType != null)
            matrix.setShowHiddenRowsLabel(groupType);
        log.debug(LookupStrings.MessageTable.lookup(529114) + questionNo);
    }

    /**
     * Option texts are read from errorId(questionNo, i), one id per existing option; options whose
     * parameter is absent keep their text.
     */
    private static void loadMultipleChoice(QuestionMultiple question, int questionNo, HttpServletRequest request) {
        int optionCount = question.getOptionCount();
        for (int i = 0; i < optionCount; i++) {
            QuestionMultipleOption option = question.getOption(i);
            String optionText = getTrimmedParameter(request, QuestionHtmlBuilder.errorId(questionNo, i));
            if (optionText != null)  {

                // Append the marker to the last option if it is not there yet.
                if (question.hasOtherOption() &&
                        optionText.indexOf(LookupStrings.MessageTable.lookup(151478)) == -1 &&
                        i == (optionCount - 1)) {
                    optionText = optionText + LookupStrings.MessageTable.lookup(151478);
                }

                option.setText(optionText);
            }
        }
        log.debug(LookupStrings.MessageTable.lookup(529031) + questionNo);
    }

    /**
     * labelId index 0 fills the prefix label and index 1 the postfix label;
     * validateSurveyParameters checks the same two ids for type 2 questions.
     */
    private static void loadNumeric(QuestionNumeric question, int questionNo, HttpServletRequest request) {
        String lowerLimit = getTrimmedParameter(request, QuestionHtmlBuilder.labelId(questionNo, 0));
        if (lowerLimit != null)
            question.setPrefixLabel(lowerLimit);
        String upperLimit = getTrimmedParameter(request, QuestionHtmlBuilder.labelId(questionNo, 1));
        if (upperLimit != null)
            question.setPostfixLabel(upperLimit);
        log.debug(LookupStrings.MessageTable.lookup(528950) + questionNo);
    }

    private static void loadRating(QuestionRating question, int questionNo, HttpServletRequest request) {
        ArrayList ratingChoices = question.getRatingLabels();
        // The number of rating labels is taken from the existing list, so the request can rename
        // labels but not add any.
        for (int i = 0; i < ratingChoices.size(); i++) {
            String newText = getTrimmedParameter(request, QuestionHtmlBuilder.cellId(questionNo, i));
            if (newText != null)
                question.setRatingLabel(i, newText);
        }

        // optionId indexes 0, 1 and 2 set the min text, max text and NA label; the same three ids
        // are length-checked for type 1 questions in validateSurveyParameters.
        String newLeft = getTrimmedParameter(request, QuestionHtmlBuilder.optionId(questionNo, 0));
        if (newLeft != null)
            question.setMinText(newLeft);
        String middle = getTrimmedParameter(request, QuestionHtmlBuilder.optionId(questionNo, 1));
        if (middle != null)
            question.setMaxText(middle);
        String newRight = getTrimmedParameter(request, QuestionHtmlBuilder.optionId(questionNo, 2));
        if (newRight != null)
            question.setNALabel(newRight);

        log.debug(LookupStrings.MessageTable.lookup(528871) + questionNo);
    }

    /**
     * Sections are numbered from 1 in the parameter ids and in setSectionAt. Each section is
     * edited as a clone and written back only if it changed, so unchanged sections trigger no
     * update call.
     */
    private static void loadSections(SurveyProxy survey, HttpServletRequest request)
        throws LockException, SurveySecurityException, PersistenceException {

        ArrayList surveySections = survey.getSurveySections();

        // Make backup copies of all sections.
        // Exceptions may be thrown when updating sections.

        for (int i = 0; i < surveySections.size(); i++) {
            int number = i + 1;
            SurveySection section = (SurveySection)surveySections.get(i);
            SurveySection clone = null;
            try {
                clone = (SurveySection)section.clone();
                // The id is copied onto the clone explicitly so that the section written back by
                // setSectionAt keeps the original's id.
                clone.setSectionId(section.getSectionId());
            } catch (CloneNotSupportedException cnse) {
                // A section that cannot be cloned is reported as an IllegalArgumentException
                // carrying the stack trace text, which stops loading of the remaining sections.
                throw new IllegalArgumentException(LookupStrings.MessageTable.lookup(95337) + Utilities.getStackTraceAsString(cnse));
            }

            // load key:
            String newHeading = getTrimmedParameter(request, QuestionHtmlBuilder.dropdownRowId(number));
            if (newHeading != null)
                clone.setTitle(newHeading);

            // load values:
            PipingStringList values = clone.getSectionTexts();
            // One parameter per existing section text, dropdownId(number, j), so the number of
            // texts comes from the section and not from the request.
            for(int j = 0; j < values.size(); j++) {
                String value = getTrimmedParameter(request,
                    QuestionHtmlBuilder.dropdownId(number, j));
                if (value != null)
                    clone.setSectionText(j, value);
            }

            // Runs after all texts are loaded and before the comparison and the isUpToDate check,
            // because both read the clone's state as updated here.
            clone.updateTranslationStatus();

            // Update the original survey section if any changes:
            if (!clone.isFullyEquivalent(section)) {
                try {
                    // The survey's up-to-date flag is cleared only for a survey that is not loaded
                    // and a clone that is not up to date; otherwise the flag is left as it is.
                    if (!clone.isUpToDate() && !survey.isLoaded())
                        survey.setIsUpToDate(false);
                    survey.setSectionAt(clone, number);
                }
                catch (PersistenceException se) {
                    // Each checked exception gets the section number and survey name added to its
                    // trace and is rethrown, so sections before the failing one stay updated and
                    // later ones are not loaded.
                    se.addMethodCallTrace(LookupStrings.MessageTable.lookup(528543) +
                        number + LookupStrings.MessageTable.lookup(528437) +
                        survey.getSurveyName());
                    throw se;
                }
                catch (SurveySecurityException ade) {
                    ade.addMethodCallTrace(LookupStrings.MessageTable.lookup(528623) +
                        number + LookupStrings.MessageTable.lookup(528437) +
                        survey.getSurveyName());
                    throw ade;
                }
                catch (LockException ble) {
                    ble.addMethodCallTrace(LookupStrings.MessageTable.lookup(528702) +
                        number + LookupStrings.MessageTable.lookup(528437) +
                        survey.getSurveyName());
                    throw ble;
                }
            }
        }
        log.debug(LookupStrings.MessageTable.lookup(528784) + 
            survey.getSurveyId() + LookupStrings.MessageTable.lookup(528071) +
            survey.getLanguageCode());
    }

    /**
     * Questions are read with 1-based positions. Each is cloned, overwritten from the request in a
     * fixed order (text before, question text, tag dropdowns, type-specific parts, text after,
     * validators, free-text label), and written back only when isEqual reports a difference.
     */
    private static void loadQuestions(SurveyProxy survey, HttpServletRequest request)
        throws LockException, SurveySecurityException,
            PersistenceException, RespondentsExistException {

        int questionCount = survey.getQuestionCount();
        for(int i = 0; i < questionCount; i++) {
            Question question = null;
            Question clone = null;
            try {
                question = survey.getQuestionAt(i + 1);
                clone = (Question)question.clone();
                clone.setQuestionId(question.getQuestionId());
            } catch (PersistenceException se) {
                // Only a PersistenceException from fetching or cloning is caught here; it is
                // tagged and rethrown, ending the loop.
                se.addMethodCallTrace(LookupStrings.MessageTable.lookup(528290));
                throw se;
            }

            // helpTextId feeds the text before the question, and headingId below feeds the text
            // after it; both are capped at longTextMaxLength during validation.
            String newHelpText = getTrimmedParameter(request, QuestionHtmlBuilder.helpTextId(i + 1));
            if (newHelpText != null)
                clone.setTextBefore(newHelpText);

            String newText = getTrimmedParameter(request, QuestionHtmlBuilder.questionId(i + 1));
            if (newText != null)
                clone.setQuestionText(newText);


            loadTagDropdowns(clone, i + 1, request);
            
            // Types 1 to 5 select rating, numeric, multiple choice, matrix and dropdown loading;
            // any other type gets only the common fields. The casts depend on the type code
            // matching the clone's class, otherwise a ClassCastException is thrown.
            switch (clone.getQuestionType()) {
            case 1 :
                QuestionRating rating = (QuestionRating)clone;
                if (rating != null)
                    loadRating(rating, i + 1, request);
                break;
            case 2 :
                QuestionNumeric numeric = (QuestionNumeric)clone;
                if (numeric != null)
                    loadNumeric(numeric, i + 1, request);
                break;
            case 3 :
                QuestionMultiple multChoice = (QuestionMultiple)clone;
                if (multChoice != null)
                    loadMultipleChoice(multChoice, i + 1, request);
                break;
            case 4 :
                QuestionMatrix matrix = (QuestionMatrix)clone;
                if (matrix != null)
                    loadMatrix(matrix, i + 1, request);
                break;
            case 5 :
                QuestionDropdown dropdown = (QuestionDropdown)clone;
                if (dropdown != null)
                    loadDropdownQuestion(dropdown, i + 1, request);
                break;
            }

            // The same local variable is reused for the text after the question and, further down,
            // for the free-text label.
            newHelpText = getTrimmedParameter(request, QuestionHtmlBuilder.headingId(i + 1));
            if (newHelpText != null)
                clone.setTextAfter(newHelpText);

            loadQuestionItems(clone, i + 1, request);

            newHelpText = getTrimmedParameter(request, QuestionHtmlBuilder.itemNameId(i + 1));
            if (newHelpText != null)
                clone.setFreeTextLabel(newHelpText);

            // Runs after every field is loaded so that isEqual and isUpToDate below see the final
            // state of the clone.
            clone.updateTranslationStatus();

            // Update the original question if any changes:
            if (!clone.isEqual(question)) {
                try {
                    if (!clone.isUpToDate() && !survey.isLoaded())
                        survey.setIsUpToDate(false);
                    // A loaded survey takes the clone through updateQuestionNoCheck; otherwise
                    // setQuestionChecked is used. Both receive the 1-based position.
                    if (survey.isLoaded())
                        survey.updateQuestionNoCheck(clone, i + 1);
                    else
                        survey.setQuestionChecked(clone, i + 1);
                } catch (SurveySecurityException ade) {
                    // Each failure is tagged with the question number and survey name and
                    // rethrown, leaving earlier questions updated and later ones untouched.
                    ade.addMethodCallTrace(LookupStrings.MessageTable.lookup(528361) +
                        (i + 1) + LookupStrings.MessageTable.lookup(528437) +
                        survey.getSurveyName());
                    throw ade;
                }
                catch (PersistenceException se) {
                    se.addMethodCallTrace(LookupStrings.MessageTable.lookup(528361) +
                        (i + 1) + LookupStrings.MessageTable.lookup(528437) +
                        survey.getSurveyName());
                    throw se;
                }
                catch (RespondentsExistException qie) {
                    qie.addMethodCallTrace(LookupStrings.MessageTable.lookup(528361) +
                        (i + 1) + LookupStrings.MessageTable.lookup(528437) +
                        survey.getSurveyName());
                    throw qie;
                }
            }
        }
        log.debug(LookupStrings.MessageTable.lookup(528454) + 
            survey.getSurveyId() + LookupStrings.MessageTable.lookup(528071) +
            survey.getLanguageCode());
    }

    /**
     * Twelve survey-level texts are set directly on the proxy and thirty-four more on its
     * SurveyTexts object, each only when its parameter is present; a blank field receives the
     * looked-up blank text rather than being skipped.
     */
    private static void loadSurveyHeadings(SurveyProxy survey, HttpServletRequest request)
        throws LockException, SurveySecurityException {

        // update attributes of the survey itself:
        try {
            String surveyText1 = getTrimmedParameter(request, LookupStrings.MessageTable.lookup(525473));
            if (surveyText1 != null)
                survey.setSurveyHeading(surveyText1);
            String surveyText2 = getTrimmedParameter(request, LookupStrings.MessageTable.lookup(521508));
            if( surveyText2 != null)
                survey.setSurveyIntro(surveyText2);
            String surveyText3 = getTrimmedParameter(request, LookupStrings.MessageTable.lookup(525586));
            if (surveyText3 != null)
                survey.setFinishButtonText(surveyText3);
            String surveyText4 = getTrimmedParameter(request, LookupStrings.MessageTable.lookup(525628));
            if (surveyText4 != null)
                survey.setNextButtonText(surveyText4);
            String surveyText5 = getTrimmedParameter(request, LookupStrings.MessageTable.lookup(526514));
            if (surveyText5 != null)
                survey.setSaveButtonText(surveyText5);
            String surveyText6 = getTrimmedParameter(request, LookupStrings.MessageTable.lookup(525690));
            if (surveyText6 != null)
                survey.setStartButtonText(surveyText6);
            String surveyText7 = getTrimmedParameter(request, LookupStrings.MessageTable.lookup(525542));
            if (surveyText7 != null)
                survey.setBackButtonText(surveyText7);
            String surveyText8 = getTrimmedParameter(request, LookupStrings.MessageTable.lookup(525722));
            if (surveyText8 != null)
                survey.setHeader(surveyText8);
            String surveyText9 = getTrimmedParameter(request, LookupStrings.MessageTable.lookup(525761));
            if (surveyText9 != null)
                survey.setTabletHeader(surveyText9);
            String surveyText10 = getTrimmedParameter(request, LookupStrings.MessageTable.lookup(525806));
            if (surveyText10 != null)
                survey.setMobileHeader(surveyText10);
            String surveyText11 = getTrimmedParameter(request, LookupStrings.MessageTable.lookup(525845));
            if (surveyText11 != null)
                survey.setFooter(surveyText11);
            String surveyText12 = getTrimmedParameter(request, LookupStrings.MessageTable.lookup(525858));
            if (surveyText12 != null)
                survey.setThankYouNote(surveyText12);

            // The SurveyTexts object is fetched once and all the setters below are called on that
            // same object; nothing is set back on the survey afterwards.
            SurveyTexts login = survey.getSurveyTexts();
            String loginText1 = getTrimmedParameter(request, LookupStrings.MessageTable.lookup(525958));
            if (loginText1 != null)
                login.setSurveyUploadDenied(loginText1);
            String loginText2 = getTrimmedParameter(request, LookupStrings.MessageTable.lookup(525977));
            if (loginText2 != null)
                login.setSurveyUploadImageName(loginText2);
            String loginText3 = getTrimmedParameter(request, LookupStrings.MessageTable.lookup(525999));
            if (loginText3 != null)
                login.setSurveyUploadFileNotFound(loginText3);
            String loginText4 = getTrimmedParameter(request, LookupStrings.MessageTable.lookup(526024));
            if (loginText4 != null)
                login.setSurveyUploadImagesOnly(loginText4);
            String loginText5 = getTrimmedParameter(request, LookupStrings.MessageTable.lookup(526047));
            if (loginText5 != null)
                login.setSurveyUploadTooBig(loginText5);
            String loginText6 = getTrimmedParameter(request, LookupStrings.MessageTable.lookup(526066));
            if (loginText6 != null)
                login.setSurveyUploadSelectTitle(loginText6);
            String loginText7 = getTrimmedParameter(request, LookupStrings.MessageTable.lookup(526120));
            if (loginText7 != null)
                login.setSurveyUploadSelectHelp(loginText7);
            String loginText8 = getTrimmedParameter(request, LookupStrings.MessageTable.lookup(526143));
            if (loginText8 != null)
                login.setSurveyUploadSelectLabel(loginText8);
            String loginText9 = getTrimmedParameter(request, LookupStrings.MessageTable.lookup(526167));
            if (loginText9 != null)
                login.setSurveyUploadButtonSelect(loginText9);
            String loginText10 = getTrimmedParameter(request, LookupStrings.MessageTable.lookup(526192));
            if (loginText10 != null)
                login.setSurveyUploadButtonUpload(loginText10);
            String loginText11 = getTrimmedParameter(request, LookupStrings.MessageTable.lookup(526217));
            if (loginText11 != null)
                login.setSurveyUploadButtonClose(loginText11);
            String loginText12 = getTrimmedParameter(request, LookupStrings.MessageTable.lookup(526241));
            if (loginText12 != null)
                login.setSurveyUploadButtonStart(loginText12);
            String loginText13 = getTrimmedParameter(request, LookupStrings.MessageTable.lookup(526265));
            if (loginText13 != null)
                login.setSurveyUploadButtonBack(loginText13);
            String loginText14 = getTrimmedParameter(request, LookupStrings.MessageTable.lookup(526288));
            if (loginText14 != null)
                login.setSurveyUploadNewTitle(loginText14);
            String loginText15 = getTrimmedParameter(request, LookupStrings.MessageTable.lookup(526309));
            if (loginText15 != null)
                login.setSurveyUploadNewHelp(loginText15);
            String loginText16 = getTrimmedParameter(request, LookupStrings.MessageTable.lookup(526329));
            if (loginText16 != null)
                login.setSurveyUploadNewImage(loginText16);
            String loginText17 = getTrimmedParameter(request, LookupStrings.MessageTable.lookup(526350));
            if (loginText17 != null)
                login.setSurveyUploadNewName(loginText17);
            String loginText18 = getTrimmedParameter(request, LookupStrings.MessageTable.lookup(526553));
            if (loginText18 != null)
                login.setSurveyComebackHelp(loginText18);
            String loginText19 = getTrimmedParameter(request, LookupStrings.MessageTable.lookup(526572));
            if (loginText19 != null)
                login.setSurveyComebackEmail(loginText19);
            String loginText20 = getTrimmedParameter(request, LookupStrings.MessageTable.lookup(526592));
            if (loginText20 != null)
                login.setSurveyComebackEmailSubject(loginText20);
            String loginText21 = getTrimmedParameter(request, LookupStrings.MessageTable.lookup(526649));
            if (loginText21 != null)
                login.setSurveyComebackEmailBody(loginText21);
            String loginText22 = getTrimmedParameter(request, LookupStrings.MessageTable.lookup(526705));
            if (loginText22 != null)
                login.setSurveyComebackLinkSent(loginText22);
            String loginText23 = getTrimmedParameter(request, LookupStrings.MessageTable.lookup(526762));
            if (loginText23 != null)
                login.setSurveyComebackSendButton(loginText23);
            String loginText24 = getTrimmedParameter(request, LookupStrings.MessageTable.lookup(526787));
            if (loginText24 != null)
                login.setSurveyComebackInvalidEmail(loginText24);
            String loginText25 = getTrimmedParameter(request, LookupStrings.MessageTable.lookup(526845));
            if (loginText25 != null)
                login.setCancelButton(loginText25);
            String loginText26 = getTrimmedParameter(request, LookupStrings.MessageTable.lookup(526944));
            if (loginText26 != null)
                login.setSurveyLoginInviteeId(loginText26);
            String loginText27 = getTrimmedParameter(request, LookupStrings.MessageTable.lookup(526965));
            if (loginText27 != null)
                login.setSurveyLoginInviteeIdKey(loginText27);
            String loginText28 = getTrimmedParameter(request, LookupStrings.MessageTable.lookup(526989));
            if (loginText28 != null)
                login.setSurveyLoginPassword(loginText28);
            String loginText29 = getTrimmedParameter(request, LookupStrings.MessageTable.lookup(527009));
            if (loginText29 != null)
                login.setSurveyLoginRespondentId(loginText29);
            String loginText30 = getTrimmedParameter(request, LookupStrings.MessageTable.lookup(527033));
            if (loginText30 != null)
                login.setSurveyLoginTicket(loginText30);
            String loginText31 = getTrimmedParameter(request, LookupStrings.MessageTable.lookup(527051));
            if (loginText31 != null)
                login.setSurveyLoginButton(loginText31);
            String loginText32 = getTrimmedParameter(request, LookupStrings.MessageTable.lookup(527069));
            if (loginText32 != null)
                login.setSurveyLoginReturnHelp(loginText32);
            String loginText33 = getTrimmedParameter(request, LookupStrings.MessageTable.lookup(527091));
            if (loginText33 != null)
                login.setSurveyLoginPasswordHelp(loginText33);
            String loginText34 = getTrimmedParameter(request, LookupStrings.MessageTable.lookup(527115));
            if (loginText34 != null)
                login.setSurveyLoginInviteeHelp(loginText34);

            // The survey is marked as not up to date on every call, even when the request
            // contained none of these parameters.
            survey.setIsUpToDate(false);
            log.debug(LookupStrings.MessageTable.lookup(527966) + 
                survey.getSurveyId() + LookupStrings.MessageTable.lookup(528071) +
                survey.getLanguageCode());
        }
        catch (SurveySecurityException ade) {
            // Security and lock failures are tagged with the survey id and rethrown; setters that
            // already ran stay applied.
            ade.addMethodCallTrace(LookupStrings.MessageTable.lookup(528092) + survey.getSurveyId());
            throw ade;
        }
        catch (LockException ble) {
            ble.addMethodCallTrace(LookupStrings.MessageTable.lookup(528188) + survey.getSurveyId());
            throw ble;
        }
    }

    /**
     * Each validator's error message is read from itemId(questionNo, i); the number of validators
     * is fixed by the question, and validateSurveyParameters caps the same ids at
     * itemLabelMaxLength.
     */
    private static void loadQuestionItems(Question question, int questionNo, HttpServletRequest request) {
        ArrayList items = question.getValidators();
        for (int i = 0; i < items.size(); i++) {
            String newText = getTrimmedParameter(request, QuestionHtmlBuilder.itemId(questionNo, i));
            if (newText != null)
                ((Validator)items.get(i)).setErrorMessage(newText);
        }
        log.debug(LookupStrings.MessageTable.lookup(527881) + questionNo);
    }

    // ===================
    // VALIDATION
    // ===================

    protected static void validateSurveyParameters(ActionMessages errors, SurveyProxy designSurvey, HttpServletRequest request, String locale)
    throws Exception {
        // A null locale falls back to the system language. The string is passed as the language
        // only, so a value such as en_US is not split into language and country.
        Locale l = null;
        if(locale == null) {
            l = new Locale(SystemGlobals.getLanguage());
        }
        else {
            l = new Locale(locale);
        }
            
        String key = null;
        String value = null;
        int max = 0;
        ArrayList al = null;
        
        // Survey-level labels are checked first, then sections, then questions; all errors are
        // collected into the same ActionMessages and nothing is thrown for a parameter that is too
        // long.
        validateLabelKeys(request, errors, designSurvey, l);
        
        // sections
        for (int i = 0; i < designSurvey.getSurveySectionCount(); i++)  {
            int qid = i + 1;
            key = QuestionHtmlBuilder.dropdownRowId(qid);
            max = uploadNameMaxLength;
            value = Utilities.getMessage(LookupStrings.MessageTable.lookup(527759), l);
            if (SurveyParameterLoader.isTooLong(request, key, max)) {
               SurveyParameterLoader.addMessage(errors, value, 
                         Utilities.getMessage(LookupStrings.MessageTable.lookup(507101), l) + qid + LookupStrings.MessageTable.lookup(2018) 
                                + value, l, max);
            }
        }
        
        // Questions
        for (int i = 1; i <= designSurvey.getQuestionCount(); i++)  {
            // Questions are fetched by 1-based position, matching the question number used in
            // every generated id.
            Question q = designSurvey.getQuestionAt(i);
            
            switch ( q.getQuestionType()) { 
            // Type 1 questions have their three optionId parameters checked; these are the min,
            // max and NA texts that loadRating writes.
            case 1:
                // validate items
                key = QuestionHtmlBuilder.optionId(i,0);
                max = choiceTextMaxLength;
                value = Utilities.getMessage(LookupStrings.MessageTable.lookup(527773), l); 
                checkParameterLength(request, errors, i, value, key, max, l);
                    
                key = QuestionHtmlBuilder.optionId(i,1);
                max = choiceValueMaxLength;
                value = Utilities.getMessage(LookupStrings.MessageTable.lookup(527794), l); 
                checkParameterLength(request, errors, i, value, key, max, l);
                    
                key = QuestionHtmlBuilder.optionId(i,2);
                max = choiceHelpMaxLength;
                value = Utilities.getMessage(LookupStrings.MessageTable.lookup(527815), l);
                checkParameterLength(request, errors, i, value, key, max, l);
                break;
            // Type 2 questions have the prefix and postfix labels checked, using the dropdown
            // length limits, both 255 by default.
            case 2:
                key = QuestionHtmlBuilder.labelId(i,0);
                max = dropdownTextMaxLength;
                value = Utilities.getMessage(LookupStrings.MessageTable.lookup(527830), l); 
                checkParameterLength(request, errors, i, value, key, max, l);
                    
                key = QuestionHtmlBuilder.labelId(i,1);
                max = dropdownItemMaxLength;
                value = Utilities.getMessage(LookupStrings.MessageTable.lookup(527845), l); 
                checkParameterLength(request, errors, i, value, key, max, l);
                    
                break;
                
            // Type 3 has no case, so its option texts receive only the common checks after the
            // switch.
            case 4:
                QuestionMatrix qm = (QuestionMatrix) q;
                validateMatrix(request, errors, qm, i, l);
                
                break;
            case 5:
                QuestionDropdown dq = (QuestionDropdown)designSurvey.getQuestionAt(i);
                Dropdown dropdown = dq.getDropdown();
                    
                // A question without a dropdown object gets no dropdown checks. The label is
                // checked only when the model has one, and item ids use j + 1, the same numbering
                // loadDropdown reads.
                if (dropdown != null) {
                    
                    // label
                    if (dropdown.getDropdownLabel() != null) {
                        key = QuestionHtmlBuilder.dropdownOptionId(i, 0, 0, 0, 3, 0);
                        max = dropdownLabelMaxLength;
                        // The message embeds the current stored label between two looked-up
                        // strings, so the error names the value before the edit.
                        value = Utilities.getMessage(LookupStrings.MessageTable.lookup(527724), l) + LookupStrings.MessageTable.lookup(181216)+dropdown.getDropdownLabel()+LookupStrings.MessageTable.lookup(333343);
                        checkParameterLength(request, errors, i, value, key, max, l);
                    }
                    // items
                    al = dropdown.getDropdownItems();
                    for(int j=0;j < al.size();j++) {
                        DropdownItem item = (DropdownItem)al.get(j);
                        key = QuestionHtmlBuilder.dropdownOptionId(i, 0, 0, 0, 3, j+1);
                        max = dropdownItemNameMaxLength;
                        value = Utilities.getMessage(LookupStrings.MessageTable.lookup(527724), l)+LookupStrings.MessageTable.lookup(181216)+item.getItemName()+LookupStrings.MessageTable.lookup(333343);
                        checkParameterLength(request, errors, i, value, key, max, l);
                    }
                }
                break;
            }
            // Runs for every question type, covering dropdowns in type 1 tag fields with the same
            // ids loadTagDropdowns reads.
            validateTagDropdowns(request, errors, q, i, l);
            
            key = QuestionHtmlBuilder.helpTextId(i);
            max = longTextMaxLength;
            value = Utilities.getMessage(LookupStrings.MessageTable.lookup(521021), l);
            checkParameterLength(request, errors, i, value, key, max, l);
            
            key = QuestionHtmlBuilder.headingId(i);
            max = longTextMaxLength;
            value = Utilities.getMessage(LookupStrings.MessageTable.lookup(521341), l);
            checkParameterLength(request, errors, i, value, key, max, l);
            
            // The free-text label is checked only when free text is on, although loadQuestions
            // loads that parameter whatever the setting.
            if( q.isFreeTextOn() ) {
                key = QuestionHtmlBuilder.itemNameId(i);
                max = helpTextMaxLength;
                value = Utilities.getMessage(LookupStrings.MessageTable.lookup(523765), l);
                checkParameterLength(request, errors, i, value, key, max, l);
            }
            
            // Question items:
            al = q.getValidators();
            // One check per validator, using the itemId numbering of loadQuestionItems and the
            // itemLabelMaxLength cap.
            for (int j = 0; j < al.size(); j++)  {
                key = QuestionHtmlBuilder.itemId(i, j);
                max = itemLabelMaxLength;
                value = Utilities.getMessage(LookupStrings.MessageTable.lookup(527861), l); 
                checkParameterLength(request, errors, i, value, key, max, l);
            }
            
        }     
    }
    
    /**
     * For each label key a localized display name is chosen by exact match against the looked-up
     * keys; poll surveys get different wording for one key, and any key with no match uses a
     * message looked up from a prefix plus the key. Every label is capped at
     * defaultLabelMaxLength.
     */
    private static void validateLabelKeys(HttpServletRequest request, ActionMessages errors, SurveyProxy designSurvey, Locale l) {
        
        for (int i = 0; i < labelKeys.length; i++)  {
            String key = labelKeys[i];
            int max = defaultLabelMaxLength;
            String value;
            
            if(Utilities.isEqual(key, LookupStrings.MessageTable.lookup(525473))) {
                value = Utilities.getMessage(LookupStrings.MessageTable.lookup(525458), l);
            }
            else if(Utilities.isEqual(key, LookupStrings.MessageTable.lookup(525722))) {
                value = Utilities.getMessage(LookupStrings.MessageTable.lookup(525702), l );
            }
            else if(Utilities.isEqual(key, LookupStrings.MessageTable.lookup(525845))) {
                value = Utilities.getMessage(LookupStrings.MessageTable.lookup(525825), l );
            }
            else if(Utilities.isEqual(key, LookupStrings.MessageTable.lookup(521508))) {
                value = Utilities.getMessage(LookupStrings.MessageTable.lookup(525487), l );
            }
            else if(Utilities.isEqual(key, LookupStrings.MessageTable.lookup(525858))) {
                value = Utilities.getMessage(LookupStrings.MessageTable.lookup(503921), l );
            }
            else if(Utilities.isEqual(key, LookupStrings.MessageTable.lookup(525690))) {
                if(designSurvey.isPoll()){
                    value = Utilities.getMessage(LookupStrings.MessageTable.lookup(525639), l );
                }
                else {
                    value = Utilities.getMessage(LookupStrings.MessageTable.lookup(525660), l );
                }
            }
            else if(Utilities.isEqual(key, LookupStrings.MessageTable.lookup(525628))) {
                value = Utilities.getMessage(LookupStrings.MessageTable.lookup(525599), l );
            }
            else if(Utilities.isEqual(key, LookupStrings.MessageTable.lookup(526845))) {
                value = Utilities.getMessage(LookupStrings.MessageTable.lookup(526814), l );
            }
            else if(Utilities.isEqual(key, LookupStrings.MessageTable.lookup(525542))) {
                value = Utilities.getMessage(LookupStrings.MessageTable.lookup(525513), l );
            }
            else if(Utilities.isEqual(key, LookupStrings.MessageTable.lookup(526514))) {
                value = Utilities.getMessage(LookupStrings.MessageTable.lookup(526479), l );
            }
            else if(Utilities.isEqual(key, LookupStrings.MessageTable.lookup(525586))) {
                value = Utilities.getMessage(LookupStrings.MessageTable.lookup(525553), l );
            }
            else {
                value = Utilities.getMessage(LookupStrings.MessageTable.lookup(527745) + key, l);
            }
            
            if (SurveyParameterLoader.isTooLong(request, key, max)) {
               // The error is filed under the parameter name itself, while the display name
               // becomes the first argument of the message.
               SurveyParameterLoader.addMessage(errors, value, key, l, max);
            }
        }
    }
        
        
    /**
     * Mirrors loadTagDropdowns: only tag fields of type 1 with a non-null dropdown are checked,
     * using id type 1 with the field index as the tag field number and item indexes starting at 1.
     */
    private static void validateTagDropdowns(HttpServletRequest request, ActionMessages errors, Question q, int questionNo, Locale l) {
        String key = null;
        String value = null;
        int max = 0;
        
        ArrayList tfs = q.getTagFields();
        for (int i = 0; i < tfs.size(); i++)  {
            QuestionTagField tf = (QuestionTagField) tfs.get(i);
            if (tf.getTagFieldType() != 1)
                continue;
            
            Dropdown dropdown = tf.getDropdownOptions();
            if (dropdown == null)
                continue;
            
            if (dropdown.getDropdownLabel() != null) {
                key = QuestionHtmlBuilder.dropdownOptionId(questionNo, 0, 0, i, 1, 0);
                max = dropdownLabelMaxLength;
                value = Utilities.getMessage(LookupStrings.MessageTable.lookup(527724), l) + LookupStrings.MessageTable.lookup(181216)+dropdown.getDropdownLabel()+LookupStrings.MessageTable.lookup(333343);
                checkParameterLength(request, errors, questionNo, value, key, max, l);
            }
            
            ArrayList dropdownItems = dropdown.getDropdownItems();
            for (int j=0 ; j < dropdownItems.size(); j++) {
                DropdownItem item = (DropdownItem) dropdownItems.get(j);
                key = QuestionHtmlBuilder.dropdownOptionId(questionNo, 0, 0, i, 1, j+1);
                max = dropdownItemNameMaxLength;
                value = Utilities.getMessage(LookupStrings.MessageTable.lookup(527724), l)+LookupStrings.MessageTable.lookup(181216)+item.getItemName()+LookupStrings.MessageTable.lookup(333343);
                checkParameterLength(request, errors, questionNo, value, key, max, l);
            }
        }
    }
    
    /**
     * Checks every group heading, then every non-null cell in the same column-then-row order as
     * loadMatrix. Type 2 cells have their dropdown checked, types 1 and 8 their label, and other
     * types are not checked.
     */
    private static void validateMatrix(HttpServletRequest request, ActionMessages errors, QuestionMatrix qm, int questionNo, Locale l) {
        String key = null;
        String value = null;
        int max = 0;
            
        QuestionMatrixGroup[] groups = qm.getGroups();
        for (int i = 0; i < groups.length; i++) {
            QuestionMatrixGroup group = groups[i];
            key = QuestionHtmlBuilder.attributeId(questionNo, i);
            max = groupHeadingMaxLength;
            value = Utilities.getMessage(LookupStrings.MessageTable.lookup(527724), l) + LookupStrings.MessageTable.lookup(181216)+group.getHeading()+LookupStrings.MessageTable.lookup(333343);
            checkParameterLength(request, errors, questionNo, value, key, max, l);
        }
        QuestionMatrixCell[][] cells = qm.getCells();
        for (int col = 0; col < qm.getColumnCount(); col++) {
            for (int row = 0; row < qm.getRowCount(); row++) {
                QuestionMatrixCell cell = cells[row][col];
                if (cell == null)
                    continue;
                
                switch (cell.getType()) { 
                case 2:
                    Dropdown dropdown = cell.getDropdown();
                    if (dropdown != null) {
                        // label
                        if (dropdown.getDropdownLabel() != null) {
                            // Cell dropdown ids use type 2 with the cell's column and row,
                            // matching loadCellDropdown, so the checked parameters are the ones
                            // that loader reads.
                            key = QuestionHtmlBuilder.dropdownOptionId(questionNo, col, row, 0, 2, 0);
                            max = dropdownLabelMaxLength;
                            value = Utilities.getMessage(LookupStrings.MessageTable.lookup(527724), l)+LookupStrings.MessageTable.lookup(181216)+dropdown.getDropdownLabel()+LookupStrings.MessageTable.lookup(333343);
                            checkParameterLength(request, errors, questionNo, value, key, max, l);
                        }
                        // items
                        ArrayList al = dropdown.getDropdownItems();
                        for(int j=0;j < al.size();j++) {
                            DropdownItem item = (DropdownItem)al.get(j);
                            key = QuestionHtmlBuilder.dropdownOptionId(questionNo, col, row, 0, 2, j+1);
                            max = dropdownItemNameMaxLength;
                            value = Utilities.getMessage(LookupStrings.MessageTable.lookup(527724), l)+ LookupStrings.MessageTable.lookup(181216)+item.getItemName()+LookupStrings.MessageTable.lookup(333343);
                            checkParameterLength(request, errors, questionNo, value, key, max, l);
                        }
                    }
                    break;
                case 1:
                case 8:
                    key = QuestionHtmlBuilder.matrixCellId(questionNo, row, col);
                    max = cellLabelMaxLength;
                    value = Utilities.getMessage(LookupStrings.MessageTable.lookup(527724), l)+LookupStrings.MessageTable.lookup(181216)+cell.getLabel()+LookupStrings.MessageTable.lookup(333343);  
                    checkParameterLength(request, errors, questionNo, value, key, max, l);
                    break;
                }
            }
        }
    }
    
    /**
     * Builds the message from a localized question prefix, a separator, the question number,
     * another separator and the labelID text; the error is filed under the parameter key, so all
     * errors for one field are grouped.
     */
    private static void checkParameterLength(HttpServletRequest request, ActionMessages errors, int questionNo, String labelID, String key, int max, Locale l) {
 	   if (SurveyParameterLoader.isTooLong(request, key, max)) {
 		   String value = Utilities.getMessage(LookupStrings.MessageTable.lookup(189927), l);
 		   SurveyParameterLoader.addMessage(errors, value + LookupStrings.MessageTable.lookup(405107) + questionNo + LookupStrings.MessageTable.lookup(2018) + labelID, key, l, max);
        }
    }
    
    /**
     * Reads the raw parameter, not the trimmed one, so leading and trailing spaces count toward
     * the limit. An absent or empty value is never too long, and the test is strict: with max 255,
     * 255 characters pass and 256 fail.
     */
    private static boolean isTooLong(HttpServletRequest request, String key, int max) {
        String value = request.getParameter(key);
        if(Utilities.isNullOrEmpty(value))
            return false;
        else {
            if (max < value.length()) {
                return true;
            }
            else {
                return false;
            }
        }
    }

    /**
     * Adds one ActionMessage built from a looked-up message key with two arguments, the display
     * name and the limit as text, under the property named by key; several errors on the same key
     * accumulate there.
     */
    private static void addMessage(ActionMessages errors, String value, String key, Locale l, int max) {
        errors.add(key,
             new ActionMessage(LookupStrings.MessageTable.lookup(527707), value , max + "" ));
    }
    
}
