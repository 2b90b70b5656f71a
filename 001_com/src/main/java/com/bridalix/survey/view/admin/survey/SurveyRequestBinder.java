/*
 * Copies edited survey texts from an HTTP request into a SurveyProxy, and checks the submitted
 * text lengths before that. bindSurveyFields writes the survey-wide properties first, then the
 * sections, then the questions; bindResponseFields does the same without the survey-wide
 * properties. Each binder reads a parameter through readParameter and calls a setter only when
 * that parameter was sent, so fields not in the form keep their stored values. Parameter names
 * come from the SurveyFieldHtml key builders, using the 1-based section or question number.
 * validateSurvey walks the same keys and adds one ActionMessage for each value longer than its
 * limit; collectOptionBeans and the label builders produce display text.
 */
package com.bridalix.survey.view.admin.survey;

import com.bridalix.survey.persistence.PersistenceException;

import com.bridalix.survey.business.QuestionNumeric;
import com.bridalix.survey.business.SurveyTexts;
import com.bridalix.survey.business.QuestionDropdown;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.RespondentsExistException;
import com.bridalix.survey.business.Dropdown;
import com.bridalix.survey.business.DropdownItem;
import com.bridalix.survey.business.QuestionRating;
import com.bridalix.survey.business.QuestionMatrix;
import com.bridalix.survey.business.SurveySection;
import com.bridalix.survey.business.CodedRecord;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.QuestionMatrixCell;
import com.bridalix.survey.business.QuestionMatrixGroup;
import com.bridalix.survey.business.QuestionMultipleOption;
import com.bridalix.survey.business.QuestionTagField;
import com.bridalix.survey.business.LockException;
import com.bridalix.survey.business.QuestionMultiple;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.User;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.business.PipingStringList;
import com.bridalix.survey.business.SurveySecurityException;
import com.bridalix.survey.business.Validator;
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
 * Every member is static, and the only shared mutable state is the public maxLength limits. A
 * change to any limit affects every later call to validateSurvey.
 */
public class SurveyRequestBinder
{
	// Private Members -------------------------------------------------------------------------------------------------

	private static final Logger logger = Logger.getLogger(I.I_2.I(244419));

	// Constants -------------------------------------------------------------------------------------------------------

	protected static final String LOGIN_INVITEE_HELP = "surveyLoginInviteeHelp";
	protected static final String LOGIN_PASSWORD_HELP = "surveyLoginPasswordHelp";
	protected static final String LOGIN_RETURN_HELP = "surveyLoginReturnHelp";
	protected static final String LOGIN_BUTTON = "surveyLoginButton";
	protected static final String LOGIN_TICKET = "surveyLoginTicket";
	protected static final String LOGIN_RESPONDENT_ID = "surveyLoginRespondentId";
	protected static final String LOGIN_PASSWORD = "surveyLoginPassword";
	protected static final String LOGIN_INVITEE_ID_KEY = "surveyLoginInviteeIdKey";
	protected static final String LOGIN_INVITEE_ID = "surveyLoginInviteeId";

	protected static final String COMEBACK_INVALID_EMAIL = "surveyComebackInvalidEmail";
	protected static final String COMEBACK_SEND_BUTTON = "surveyComebackSendButton";
	protected static final String COMEBACK_LINK_SENT = "surveyComebackLinkSent";
	protected static final String COMEBACK_EMAIL_BODY = "surveyComebackEmailBody";
	protected static final String COMEBACK_EMAIL_SUBJECT = "surveyComebackEmailSubject";
	protected static final String COMEBACK_EMAIL = "surveyComebackEmail";
	protected static final String COMEBACK_HELP = "surveyComebackHelp";

	protected static final String UPLOAD_NEW_NAME = "surveyUploadNewName";
	protected static final String UPLOAD_NEW_IMAGE = "surveyUploadNewImage";
	protected static final String UPLOAD_NEW_HELP = "surveyUploadNewHelp";
	protected static final String UPLOAD_NEW_TITLE = "surveyUploadNewTitle";
	protected static final String UPLOAD_BUTTON_BACK = "surveyUploadButtonBack";
	protected static final String UPLOAD_BUTTON_START = "surveyUploadButtonStart";
	protected static final String UPLOAD_BUTTON_CLOSE = "surveyUploadButtonClose";
	protected static final String UPLOAD_BUTTON_UPLOAD = "surveyUploadButtonUpload";
	protected static final String UPLOAD_BUTTON_SELECT = "surveyUploadButtonSelect";
	protected static final String UPLOAD_SELECT_LABEL = "surveyUploadSelectLabel";
	protected static final String UPLOAD_SELECT_HELP = "surveyUploadSelectHelp";
	protected static final String UPLOAD_SELECT_TITLE = "surveyUploadSelectTitle";
	protected static final String UPLOAD_TOO_BIG = "surveyUploadTooBig";
	protected static final String UPLOAD_IMAGES_ONLY = "surveyUploadImagesOnly";
	protected static final String UPLOAD_FILE_NOT_FOUND = "surveyUploadFileNotFound";
	protected static final String UPLOAD_IMAGE_NAME = "surveyUploadImageName";
	protected static final String UPLOAD_DENIED = "surveyUploadDenied";

	protected static final String CANCEL_BUTTON = "cancelButton";

	protected static final String THANK_YOU_NOTE = "thankYouNote";
	protected static final String SURVEY_FOOTER = "surveyFooter";
	protected static final String SURVEY_HEADER = "surveyHeader";

	protected static final String BACK_BUTTON = "backButton";
	protected static final String startButton = "startButton";
	protected static final String saveButton = "saveButton";
	protected static final String nextButton = "nextButton";
	protected static final String finishButton = "finishButton";
	protected static final String surveyIntro = "surveyIntro";
	protected static final String surveyHeading = "surveyHeading";

	/**
	 * Holds the same 44 parameter names that bindSurveyProperties reads, in a different order. It
	 * includes every name in messageKeys.
	 */
	static final String[] allFieldKeys = new String[]{
			I.I_2.I(440687),
			I.I_2.I(440663),
			I.I_2.I(440641),
			I.I_2.I(440623),
			I.I_2.I(440605),
			I.I_2.I(440581),
			I.I_2.I(440561),
			I.I_2.I(440537),
			I.I_2.I(440516),
			I.I_2.I(440416),
			I.I_2.I(440358),
			I.I_2.I(440333),
			I.I_2.I(440276),
			I.I_2.I(440220),
			I.I_2.I(440163),
			I.I_2.I(440143),
			I.I_2.I(440124),
			I.I_2.I(439920),
			I.I_2.I(439899),
			I.I_2.I(439879),
			I.I_2.I(439858),
			I.I_2.I(439835),
			I.I_2.I(439811),
			I.I_2.I(439787),
			I.I_2.I(439762),
			I.I_2.I(439737),
			I.I_2.I(439713),
			I.I_2.I(439690),
			I.I_2.I(439636),
			I.I_2.I(439617),
			I.I_2.I(439594),
			I.I_2.I(439569),
			I.I_2.I(439547),
			I.I_2.I(439528),
			I.I_2.I(439427),
			I.I_2.I(439414),
			I.I_2.I(439381),
			I.I_2.I(439201),
			I.I_2.I(439349),
			I.I_2.I(440085),
			I.I_2.I(439287),
			I.I_2.I(439245),
			I.I_2.I(435699),
			I.I_2.I(439132)
	};	
	
	/**
	 * These six names are the ones bindSurveyProperties passes to setSurveyHeading,
	 * setBackButtonText, setStartButtonText, setNextButtonText, setSaveButtonText and
	 * setFinishButtonText. validateMessageKeys checks only these against maxLengthDefault.
	 */
	static final String[] messageKeys = new String[]{
			I.I_2.I(439132),
			I.I_2.I(439201),
			I.I_2.I(439349),
			I.I_2.I(439287),
			I.I_2.I(440085),
			I.I_2.I(439245)
	};

	/**
	 * Each limit is a count of characters in the raw, untrimmed parameter, and isParameterTooLong
	 * fails only values strictly longer than the limit. With 255, a 255-character value passes and
	 * a 256-character value fails. These fields are not final, so a change here applies to every
	 * later validation.
	 */
	public static int maxLengthDefault = 255;

	/**
	 * Applied to section titles read through groupKey(n).
	 */
	public static int maxLengthName = 255;

	/**
	 * Applied to both the question's text-before key and its text-after key.
	 */
	public static int maxLengthHelp = 4000;

	/**
	 * The three limits below cover itemKey slots 0, 1 and 2 of a type-1 question, the same slots
	 * applyEssayQuestion binds to min, max and NA text.
	 */
	public static int maxLengthLabel = 100;

	public static int maxLengthDescription = 100;

	public static int maxLengthShort = 50;
	
	/**
	 * Applied to each validator's error text at itemValueKey(n, k).
	 */
	public static int maxLengthOption = 255;
	
	/**
	 * Applied to the free-text prompt at rowKey(n), but only when the question has free text
	 * turned on.
	 */
	public static int maxLengthPrompt = 255;

	/**
	 * The two limits below cover cellValueKey slots 0 and 1 of a type-2 question, which
	 * applyTextQuestion binds to the prefix and postfix labels.
	 */
	public static int maxLengthItemFirst = 255;

	public static int maxLengthItemSecond = 255;

	/**
	 * Applied to matrix group headings read through optionKey(n, i).
	 */
	public static int maxLengthHeading = 255;

	public static int maxLengthCell = 255;

	/**
	 * The two limits below apply to dropdown labels (slot 0) and dropdown items (slots 1 and up)
	 * in dropdown questions, tag fields and matrix cells.
	 */
	public static int maxLengthDropdownLabel = 255;

	public static int maxLengthDropdownItem = 255;

	// Methods ---------------------------------------------------------------------------------------------------------

	public static boolean isBefore(long firstTimestamp, long secondTimestamp)
	{
		// The comparison is strict, so equal timestamps return false. The info line is logged only
		// when the result is true.
		if( firstTimestamp < secondTimestamp )
		{
			logger.info(I.I_2.I(442948));
			return true;
		}

		return false;
	}

	/**
	 * Each call builds a new list of 11 fixed names, so a caller may change the result without
	 * affecting later calls. collectOptionBeans uses it to skip request parameters that are not
	 * survey fields.
	 */
	public static ArrayList getIgnoredParameterNames()
	{
		ArrayList ignoreList = new ArrayList();
		ignoreList.add(I.I_2.I(442885));
		ignoreList.add(I.I_2.I(245788));
		ignoreList.add(I.I_2.I(-23318));
		ignoreList.add(I.I_2.I(273653));
		ignoreList.add(I.I_2.I(256486));
		ignoreList.add(I.I_2.I(442905));
		ignoreList.add(I.I_2.I(404383));
		ignoreList.add(I.I_2.I(442919));
		ignoreList.add(I.I_2.I(442934));
		ignoreList.add(I.I_2.I(422347));
		ignoreList.add(I.I_2.I(414024));
		return ignoreList;
	}

	/**
	 * Returns a two-element array: the record's value first, then its timestamp formatted with the
	 * account's date pattern. The timestamp goes to new Date(long), so it is read as milliseconds
	 * since the epoch.
	 */
	public static String[] buildTimestampLabel(User2 account, CodedRecord codedRecord, String locale)
	{
		SimpleDateFormat formatter = Utilities.getDateFormat(account);
		long timestamp = codedRecord.getTimestamp();
		String description = codedRecord.getValue();
		return new String[]{description,formatter.format(new Date(timestamp))};
	}

	/**
	 * The two branches read different sources. When anonymous is true, only the coded record is
	 * read and the user argument is never touched. Otherwise the user's login and email are used.
	 * Each branch adds the extra detail only when it is not null or empty.
	 */
	public static String buildSenderLabel(User user, CodedRecord codedRecord, boolean anonymous, String locale)
	{
		String output = null;
		if( anonymous == true )
		{
			String description = codedRecord.getDescription();
			// A record without a description still gets a readable label from the localized
			// fallback message.
			if( Utilities.isNullOrEmpty(description) == true )
			{
				description = Utilities.getLocalizedMessage(I.I_2.I(442809), locale);
			}
			output = Utilities.getLocalizedMessage(I.I_2.I(442845), locale) + I.I_2.I(1594) + description;

			String notes = codedRecord.getNotes();
			if( Utilities.isNullOrEmpty(notes) == false )
			{
				output += I.I_2.I(92506) + notes + I.I_2.I(336143);
			}
		}
		else
		{
			// A null login becomes an empty string, so the label still has its prefix and
			// separator.
			String name = user.getLogin() == null ? "" : user.getLogin();
			output = Utilities.getLocalizedMessage(I.I_2.I(442873), locale) + I.I_2.I(1594) + name;

			if( Utilities.isNullOrEmpty(user.getUserInfo().getEmail()) == false )
			{
				output += I.I_2.I(92506) + user.getUserInfo().getEmail() + I.I_2.I(336143);
			}
		}
		return output;
	}

	/**
	 * Builds one OptionBean for each request parameter not in the ignore list. The display name
	 * comes from resolveMessage and the value comes from readParameter, so it is trimmed, and
	 * blank input becomes readParameter's replacement string. The result follows the order of
	 * getParameterNames.
	 */
	public static ArrayList collectOptionBeans(HttpServletRequest request, String locale)
	{
		ArrayList beans = new ArrayList();
		ArrayList ignoreList = getIgnoredParameterNames();

		Enumeration en = request.getParameterNames();
		while( en.hasMoreElements() == true )
		{
			// Concatenating with "" turns each enumerated element into a String.
			String parameterName = en.nextElement() + "";

			if( ignoreList.contains(parameterName) == false )
			{
				String parameterValue = readParameter(request, parameterName);
				// buildMessageMap builds the whole localized map again on every pass through this
				// loop.
				String name = resolveMessage(buildMessageMap(locale), parameterName, locale);
				// A bean is kept when the value is non-empty or equals the replacement string
				// readParameter returns for whitespace-only input.
				if( Utilities.isNullOrEmpty(parameterValue) == false || parameterValue.equals(I.I_2.I(92590)) )
				{
					beans.add(new OptionBean(name, parameterValue));
				}
			}
		}
		return beans;
	}
	
	public static void bindSurveyFields(SurveyProxy survey, HttpServletRequest request)
		throws SurveySecurityException, PersistenceException, RespondentsExistException, LockException
	{
		// If a step throws, the later steps do not run. For example, a LockException from the
		// survey-wide properties leaves sections and questions untouched.
		bindSurveyProperties(survey, request);
		bindTableRows(survey, request);
		bindQuestions(survey, request);
	}
	
	public static void bindResponseFields(SurveyProxy survey, HttpServletRequest request)
		throws SurveySecurityException, PersistenceException, RespondentsExistException, LockException
	{
		// Skips bindSurveyProperties, so the survey-wide texts, the SurveyTexts bundle and the
		// up-to-date flag that step clears are left as stored.
		bindTableRows(survey, request);
		bindQuestions(survey, request);
	}	

	// Utility Methods -------------------------------------------------------------------------------------------------

	private static String resolveMessage(HashMap messageMap, String parameterName, String locale)
	{
		// A name found in the map wins. Otherwise, a parameter starting with the fixed prefix gets
		// a generated label from two localized words around the character at index 1. Any other
		// parameter is shown under its own raw name.
		String name = (String)messageMap.get(parameterName);
		if( Utilities.isNullOrEmpty(name) == true )
		{
			if( parameterName.startsWith(I.I_2.I(149863)) == true )
			{
				// Only the single character at index 1 of the parameter name goes into the label.
				name = Utilities.getLocalizedMessage(I.I_2.I(203294), locale) + I.I_2.I(1594) + parameterName.charAt(1) + I.I_2.I(1594)
						+ Utilities.getLocalizedMessage(I.I_2.I(442789), locale);
			}
			else
			{
				name = parameterName;
			}
		}

		return name;
	}

	private static HashMap buildMessageMap(String locale)
	{
		// A new map is built on each call, so each lookup uses the locale passed in. Putting a key
		// a second time replaces the earlier entry.
		HashMap messageMap = new HashMap();
		messageMap.put(I.I_2.I(440537), Utilities.getLocalizedMessage(I.I_2.I(421136), locale));
		messageMap.put(I.I_2.I(440641), Utilities.getLocalizedMessage(I.I_2.I(421366), locale));
		messageMap.put(I.I_2.I(439349), Utilities.getLocalizedMessage(I.I_2.I(439319), locale));
		messageMap.put(I.I_2.I(440581), Utilities.getLocalizedMessage(I.I_2.I(421306), locale));
		messageMap.put(I.I_2.I(440663), Utilities.getLocalizedMessage(I.I_2.I(439172), locale));
		messageMap.put(I.I_2.I(440605), Utilities.getLocalizedMessage(I.I_2.I(421246), locale));
		messageMap.put(I.I_2.I(440416), Utilities.getLocalizedMessage(I.I_2.I(440385), locale));
		messageMap.put(I.I_2.I(440687), Utilities.getLocalizedMessage(I.I_2.I(421024), locale));
		messageMap.put(I.I_2.I(439287), Utilities.getLocalizedMessage(I.I_2.I(439258), locale));
		messageMap.put(I.I_2.I(440623), Utilities.getLocalizedMessage(I.I_2.I(420976), locale));
		messageMap.put(I.I_2.I(439245), Utilities.getLocalizedMessage(I.I_2.I(439212), locale));
		messageMap.put(I.I_2.I(440516), Utilities.getLocalizedMessage(I.I_2.I(421082), locale));
		messageMap.put(I.I_2.I(440561), Utilities.getLocalizedMessage(I.I_2.I(421194), locale));
		messageMap.put(I.I_2.I(439811), Utilities.getLocalizedMessage(I.I_2.I(417029), locale));
		messageMap.put(I.I_2.I(439528), Utilities.getLocalizedMessage(I.I_2.I(417141), locale));
		messageMap.put(I.I_2.I(439787), Utilities.getLocalizedMessage(I.I_2.I(416917), locale));
		messageMap.put(I.I_2.I(439879), Utilities.getLocalizedMessage(I.I_2.I(417347), locale));
		messageMap.put(I.I_2.I(439547), Utilities.getLocalizedMessage(I.I_2.I(417243), locale));
		messageMap.put(I.I_2.I(439737), Utilities.getLocalizedMessage(I.I_2.I(416972), locale));
		messageMap.put(I.I_2.I(439920), Utilities.getLocalizedMessage(I.I_2.I(417394), locale));
		messageMap.put(I.I_2.I(439547), Utilities.getLocalizedMessage(I.I_2.I(417243), locale));
		messageMap.put(I.I_2.I(439201), Utilities.getLocalizedMessage(I.I_2.I(439172), locale));
		messageMap.put(I.I_2.I(439713), Utilities.getLocalizedMessage(I.I_2.I(417591), locale));
		messageMap.put(I.I_2.I(439636), Utilities.getLocalizedMessage(I.I_2.I(417646), locale));
		messageMap.put(I.I_2.I(439690), Utilities.getLocalizedMessage(I.I_2.I(439660), locale));
		messageMap.put(I.I_2.I(439835), Utilities.getLocalizedMessage(I.I_2.I(416864), locale));
		messageMap.put(I.I_2.I(439569), Utilities.getLocalizedMessage(I.I_2.I(417186), locale));
		messageMap.put(I.I_2.I(439762), Utilities.getLocalizedMessage(I.I_2.I(417084), locale));
		messageMap.put(I.I_2.I(439858), Utilities.getLocalizedMessage(I.I_2.I(417490), locale));
		messageMap.put(I.I_2.I(439594), Utilities.getLocalizedMessage(I.I_2.I(417294), locale));
		messageMap.put(I.I_2.I(439414), Utilities.getLocalizedMessage(I.I_2.I(439394), locale));
		messageMap.put(I.I_2.I(439132), Utilities.getLocalizedMessage(I.I_2.I(439117), locale));
		messageMap.put(I.I_2.I(439427), Utilities.getLocalizedMessage(I.I_2.I(423106), locale));
		messageMap.put(I.I_2.I(439381), Utilities.getLocalizedMessage(I.I_2.I(439361), locale));

		return messageMap;
	}

	/**
	 * Has three outcomes that every binder depends on. Null means the parameter was not sent, and
	 * callers then leave the field unchanged. A whitespace-only value becomes a fixed replacement
	 * string. Anything else is trimmed. For example, "  Next " yields "Next", and "   " yields the
	 * replacement.
	 */
	private static String readParameter(HttpServletRequest request, String parameterName)
	{
		String value = request.getParameter(parameterName);
		if( value == null )
		{
			return null;
		}
		else if( value.trim().equals("") == true )
		{
			return I.I_2.I(92590);
		}
		else
		{
			return value.trim();
		}
	}

	private static void applyDropdownQuestion(QuestionDropdown question, int n, HttpServletRequest request)
	{
		final Dropdown dropdown = question.getDropdown();
		// Dropdown questions use key type 3 with column, row and option index all 0.
		// validateSurvey checks the same matrixKey(i, 0, 0, 0, 3, slot) keys.
		applyDropdown(dropdown, n, 0, 0, 0, 3, request);
	}

	private static void applyTagFields(Question question, int n, HttpServletRequest request)
	{
		// Only tags of type 1 carry a dropdown to bind. The tag's position i becomes the option
		// index in the key, so each tag's dropdown has its own parameter names.
		final int tagCount = question.getTagFieldCount();
		if( tagCount > 0 )
		{
			for( int i = 0; i < tagCount; i++ )
			{
				final QuestionTagField tag = question.getTagFieldAt(i);
				if( tag.getTagFieldType() == 1 )
				{
					applyDropdownField(tag.getDropdownOptions(), n, request, i);
				}
			}
		}
	}

	private static void applyDropdownField(Dropdown dropdown, int n, HttpServletRequest request, int tagIndex)
	{
		// Tag-field dropdowns use key type 1, with the tag index in the option slot and column and
		// row 0, matching validateTagFields.
		applyDropdown(dropdown, n, 0, 0, tagIndex, 1, request);
	}

	private static void applyDropdownCell(Dropdown dropdown, int n, HttpServletRequest request, int columnIndex, int rowIndex)
	{
		// Matrix-cell dropdowns use key type 2. The caller's order of column and row arguments
		// matches the order validateMatrix uses, so binding and validation read the same keys.
		applyDropdown(dropdown, n, columnIndex, rowIndex, 0, 2, request);
	}

	/**
	 * Slot 0 of the key holds the dropdown label, and slot j + 1 holds item j. For example, a
	 * dropdown with 3 items reads slots 0 to 3. Only existing items are renamed: the loop is
	 * bounded by the stored list, so extra parameters are ignored and no items are added or
	 * removed.
	 */
	private static void applyDropdown(Dropdown dropdown, int n, int columnIndex, int rowIndex, int optionIndex, int type, HttpServletRequest request)
	{
		ArrayList dropdownItems = dropdown.getDropdownItems();
		String name = null;
		String value = null;

		name = SurveyFieldHtml.matrixKey(n, columnIndex, rowIndex, optionIndex, type, 0);
		value = readParameter(request, name);
		if( value != null )
		{
			dropdown.setDropdownLabel(value);
		}

		for( int j = 0; j < dropdownItems.size(); j++ )
		{
			name = SurveyFieldHtml.matrixKey(n, columnIndex, rowIndex, optionIndex, type, j + 1);
			value = readParameter(request, name);
			if( value != null )
			{
				DropdownItem dropdownItem = (DropdownItem)dropdownItems.get(j);
				dropdownItem.setItemName(value);
			}
		}
		logger.debug(I.I_2.I(442706) + n);
	}

	private static void applyMatrix(QuestionMatrix question, int n, HttpServletRequest request)
	{
		String name = null;
		String value = null;
		// Group headings are keyed by optionKey(n, i). Cells are read only for the stored row and
		// column counts, so the grid shape never changes here.
		QuestionMatrixGroup[] matrixGroups = question.getGroups();
		QuestionMatrixCell[][] matrixCells = question.getCells();

		for( int i = 0; i < matrixGroups.length; i++ )
		{
			QuestionMatrixGroup group = matrixGroups[i];
			name = SurveyFieldHtml.optionKey(n, i);
			value = readParameter(request, name);
			if( value != null )
			{
				group.setHeading(value);
			}
		}

		for( int i = 0; i < question.getRowCount(); i++ )
		{
			for( int j = 0; j < question.getColumnCount(); j++ )
			{
				// The cells array is indexed column first, so matrixCells[j][i] is column j, row
				// i. Null cells, and types other than 1 and 2, are skipped.
				QuestionMatrixCell cell = matrixCells[j][i];
				if( cell != null && cell.getType() == 2 )
				{
					// Type-2 cells hold a dropdown and are bound through applyDropdownCell.
					applyDropdownCell(cell.getDropdown(), n, request, i, j);
				}

				// Type-1 cells hold a plain label, keyed by matrixCellKey(n, column, row).
				if( cell != null && cell.getType() == 1 )
				{
					name = SurveyFieldHtml.matrixCellKey(n, j, i);
					value = readParameter(request, name);
					if( value != null )
					{
						cell.setLabel(value);
					}
				}
			}
		}
		logger.debug(I.I_2.I(442627) + n);
	}

	private static void applyOptionQuestion(QuestionMultiple question, int n, HttpServletRequest request)
	{
		// Option j's text is keyed by cellKey(n, j). The loop uses the stored option count, so
		// options are renamed but never added or removed.
		int optionCount = question.getOptionCount();
		String name = null;
		String value = null;
		for( int j = 0; j < optionCount; j++ )
		{
			QuestionMultipleOption option = question.getOption(j);
			name = SurveyFieldHtml.cellKey(n, j);
			value = readParameter(request, name);
			if( value != null )
			{
				option.setText(value);
			}
		}
		logger.debug(I.I_2.I(442544) + n);
	}

	private static void applyTextQuestion(QuestionNumeric question, int n, HttpServletRequest request)
	{
		// Slot 0 of cellValueKey holds the prefix label and slot 1 holds the postfix label.
		// validateSurvey checks the same two keys against maxLengthItemFirst and
		// maxLengthItemSecond.
		String name = SurveyFieldHtml.cellValueKey(n, 0);
		String value = readParameter(request, name);
		if( value != null )
		{
			question.setPrefixLabel(value);
		}

		name = SurveyFieldHtml.cellValueKey(n, 1);
		value = readParameter(request, name);
		if( value != null )
		{
			question.setPostfixLabel(value);
		}
		logger.debug(I.I_2.I(442463) + n);
	}

	private static void applyEssayQuestion(QuestionRating question, int n, HttpServletRequest request)
	{
		// itemKey slots 0, 1 and 2 set the min text, max text and NA label. validateSurvey limits
		// these slots to 100, 100 and 50 characters.
		String name = SurveyFieldHtml.itemKey(n, 0);
		String value = readParameter(request, name);
		if( value != null )
		{
			question.setMinText(value);
		}

		name = SurveyFieldHtml.itemKey(n, 1);
		value = readParameter(request, name);
		if( value != null )
		{
			question.setMaxText(value);
		}

		name = SurveyFieldHtml.itemKey(n, 2);
		value = readParameter(request, name);
		if( value != null )
		{
			question.setNALabel(value);
		}
		logger.debug(I.I_2.I(442384) + n);
	}

	/**
	 * Rows are numbered from 1 in parameter names and in setSectionAt, while the list is 0-based.
	 * List index 0 reads groupKey(1).
	 */
	private static void bindTableRows(SurveyProxy survey, HttpServletRequest request)
		throws LockException, SurveySecurityException, PersistenceException
	{
		ArrayList rows = survey.getSurveySections();
		for( int i = 0; i < rows.size(); i++ )
		{
			int n = i + 1;
			SurveySection tableRow = (SurveySection)rows.get(i);
			String name = SurveyFieldHtml.groupKey(n);
			String value = readParameter(request, name);
			if( value != null )
			{
				tableRow.setTitle(value);
			}
			// Text j of section n is keyed by pairKey(n, j), with j counted from 0. Only texts
			// that already exist are replaced.
			PipingStringList cells = tableRow.getSectionTexts();
			for( int j = 0; j < cells.size(); j++ )
			{
				name = SurveyFieldHtml.pairKey(n, j);
				value = readParameter(request, name);
				if( value != null )
				{
					tableRow.setSectionText(j, value);
				}
			}
			// Validity must be recomputed after the header and cells are set, or isUpToDate would
			// report the state from before this request.
			tableRow.updateTranslationStatus();
			try
			{
				// A row that is not up to date can only clear the survey's up-to-date flag, never set
				// it. While the survey is loaded, the flag is left alone.
				if( tableRow.isUpToDate() == false && survey.isLoaded() == false )
				{
					survey.setIsUpToDate(false);
				}

				// The row object has been edited in place above, and is then stored under its
				// 1-based number n, the same number used in its parameter names.
				survey.setSectionAt(tableRow, n);
			}
			catch( PersistenceException ex )
			{
				// The row number and survey name are added to the detail before rethrowing, so
				// the failing row can be found from the error alone. Java requires a subtype's
				// catch to come before its supertype's, so keep this order if these exception
				// types are related.
				ex.addMethodCallTrace(I.I_2.I(442056) + n + I.I_2.I(441950) + survey.getSurveyName());
				throw ex;
			}
			catch( SurveySecurityException ex )
			{
				ex.addMethodCallTrace(I.I_2.I(442136) + n + I.I_2.I(441950) + survey.getSurveyName());
				throw ex;
			}			
			catch( LockException ex )
			{
				ex.addMethodCallTrace(I.I_2.I(442215) + n + I.I_2.I(441950) + survey.getSurveyName());
				throw ex;
			}
		}
		// Logged once, after every section was stored without an exception.
		logger.debug(I.I_2.I(442297) + survey.getSurveyId() + I.I_2.I(441584) + survey.getLanguageCode());
	}

	/**
	 * Questions are fetched 1-based with getQuestionAt(i + 1), and the same number keys every
	 * request parameter for that question.
	 */
	private static void bindQuestions(SurveyProxy survey, HttpServletRequest request)
		throws SurveySecurityException, PersistenceException, RespondentsExistException, LockException
	{
		int questionCount = survey.getQuestionCount();
		String name = null;
		String value = null;

		for( int i = 0; i < questionCount; i++ )
		{
			Question question = null;
			try
			{
				// The trace added here has no question number, unlike the traces added when the
				// question is stored below.
				question = survey.getQuestionAt(i + 1);
			}
			catch( PersistenceException ex )
			{
				ex.addMethodCallTrace(I.I_2.I(441803));
				throw ex;
			}

			// fields common to all Questions
			name = SurveyFieldHtml.questionLabelKey(i + 1);
			value = readParameter(request, name);
			if( value != null )
			{
				question.setTextBefore(value);
			}
			name = SurveyFieldHtml.questionKey(i+1);
			value = readParameter(request, name);
			if( value != null )
			{
				question.setQuestionText(value);
			}
			// Tag-field dropdowns are bound before the type-specific fields, for every question
			// type.
			applyTagFields(question, i+1, request);

			QuestionRating essayQuestion;
			QuestionNumeric textQuestion;
			QuestionMultiple optionQuestion;
			QuestionMatrix matrixQuestion;
			QuestionDropdown dropdownQuestion;

			// Type codes 1 to 5 map to rating, numeric, multiple, matrix and dropdown questions,
			// and each case casts to that class. Any other type code gets only the common fields.
			// A question whose class does not match its type code would fail the cast with a
			// ClassCastException.
			switch( question.getQuestionType() )
			{
				case 1:
					essayQuestion = (QuestionRating)question;
					if( essayQuestion != null )
					{
						applyEssayQuestion(essayQuestion, i + 1, request);
					}
					break;
				case 2:
					textQuestion = (QuestionNumeric)question;
					if( textQuestion != null )
					{
						applyTextQuestion(textQuestion, i + 1, request);
					}

					break;
				case 3:
					optionQuestion = (QuestionMultiple)question;
					if( optionQuestion != null )
					{
						applyOptionQuestion(optionQuestion, i + 1, request);
					}
					break;
				case 4:
					matrixQuestion = (QuestionMatrix)question;
					if( matrixQuestion != null )
					{
						applyMatrix(matrixQuestion, i + 1, request);
					}
					break;
				case 5:
					dropdownQuestion = (QuestionDropdown)question;
					if( dropdownQuestion != null )
					{
						applyDropdownQuestion(dropdownQuestion, i + 1, request);
					}
					break;
			}

			// The text after is read once the type-specific fields are set, followed by the
			// validator error texts and the free-text label.
			name = SurveyFieldHtml.questionValueKey(i + 1);
			value = readParameter(request, name);
			if( value != null )
			{
				question.setTextAfter(value);
			}

			applyQuestionValidators(question, i + 1, request);
			name = SurveyFieldHtml.rowKey(i + 1);
			value = readParameter(request, name);
			if( value != null )
			{
				// Bound whether or not free text is turned on; validateSurvey checks this key only
				// when isFreeTextOn is true.
				question.setFreeTextLabel(value);
			}

			// updateTranslationStatus must run after every setter above, so that isUpToDate reflects the values from
			// this request.
			question.updateTranslationStatus();
			try
			{
				if( question.isUpToDate() == false && survey.isLoaded() == false )
				{
					survey.setIsUpToDate(false);
				}

				// When the survey is loaded, the question goes through updateQuestionNoCheck and the
				// up-to-date flag is never cleared. Otherwise setQuestionChecked stores it.
				if( survey.isLoaded() == true )
				{
					survey.updateQuestionNoCheck(question, i + 1);
				}
				else
				{
					survey.setQuestionChecked(question, i + 1);
				}
			}
			catch( SurveySecurityException ex )
			{
				// All three exception types get the same trace, with the 1-based question number
				// and the survey name, and are then rethrown, so the remaining questions are not
				// bound.
				ex.addMethodCallTrace(I.I_2.I(441874) + (i + 1) + I.I_2.I(441950) + survey.getSurveyName());
				throw ex;
			}
			catch( PersistenceException ex )
			{
				ex.addMethodCallTrace(I.I_2.I(441874) + (i + 1) + I.I_2.I(441950) + survey.getSurveyName());
				throw ex;
			}
			catch( RespondentsExistException ex )
			{
				ex.addMethodCallTrace(I.I_2.I(441874) + (i + 1) + I.I_2.I(441950) + survey.getSurveyName());
				throw ex;
			}
		}
		logger.debug(I.I_2.I(441967) + survey.getSurveyId() + I.I_2.I(441584) + survey.getLanguageCode());
	}

	/**
	 * Each property and filter value is overwritten only when its parameter was sent. setIsUpToDate(false)
	 * runs only when every setter before it succeeded.
	 */
	private static void bindSurveyProperties(SurveyProxy survey, HttpServletRequest request)
		throws SurveySecurityException, LockException
	{
		String name = null;
		String value = null;
		try
		{
			name = I.I_2.I(439132);
			value = readParameter(request, name);
			if( value != null )
			{
				// The ten setters from here to setThankYouNote change survey-wide texts. The rest
				// change the SurveyTexts bundle.
				survey.setSurveyHeading(value);
			}

			name = I.I_2.I(435699);
			value = readParameter(request, name);
			if( value != null )
			{
				survey.setSurveyIntro(value);
			}
						
			name = I.I_2.I(439245);
			value = readParameter(request, name);
			if( value != null )
			{
				survey.setFinishButtonText(value);
			}					

			name = I.I_2.I(439287);
			value = readParameter(request, name);
			if( value != null )
			{
				survey.setNextButtonText(value);
			}					
			
			name = I.I_2.I(440085);
			value = readParameter(request, name);
			if( value != null )
			{
				survey.setSaveButtonText(value);
			}	

			name = I.I_2.I(439349);
			value = readParameter(request, name);
			if( value != null )
			{
				survey.setStartButtonText(value);
			}	
			
			name = I.I_2.I(439201);
			value = readParameter(request, name);
			if( value != null )
			{
				survey.setBackButtonText(value);
			}	
			
			name = I.I_2.I(439381);
			value = readParameter(request, name);
			if( value != null )
			{
				survey.setHeader(value);
			}	
			
			name = I.I_2.I(439414);
			value = readParameter(request, name);
			if( value != null )
			{
				survey.setFooter(value);
			}
			
			name = I.I_2.I(439427);
			value = readParameter(request, name);
			if( value != null )
			{
				survey.setThankYouNote(value);
			}			

			// The filter values below are set on the bundle returned by getSurveyTexts.
			SurveyTexts filter = survey.getSurveyTexts();
			name = I.I_2.I(439528);
			value = readParameter(request, name);
			if( value != null )
			{
				filter.setSurveyUploadDenied(value);
			}

			name = I.I_2.I(439547);
			value = readParameter(request, name);
			if( value != null )
			{
				filter.setSurveyUploadImageName(value);
			}

			name = I.I_2.I(439569);
			value = readParameter(request, name);
			if( value != null )
			{
				filter.setSurveyUploadFileNotFound(value);
			}

			name = I.I_2.I(439594);
			value = readParameter(request, name);
			if( value != null )
			{
				filter.setSurveyUploadImagesOnly(value);
			}

			name = I.I_2.I(439617);
			value = readParameter(request, name);
			if( value != null )
			{
				filter.setSurveyUploadTooBig(value);
			}

			name = I.I_2.I(439636);
			value = readParameter(request, name);
			if( value != null )
			{
				filter.setSurveyUploadSelectTitle(value);
			}

			name = I.I_2.I(439690);
			value = readParameter(request, name);
			if( value != null )
			{
				filter.setSurveyUploadSelectHelp(value);
			}

			name = I.I_2.I(439713);
			value = readParameter(request, name);
			if( value != null )
			{
				filter.setSurveyUploadSelectLabel(value);
			}

			name = I.I_2.I(439737);
			value = readParameter(request, name);
			if( value != null )
			{
				filter.setSurveyUploadButtonSelect(value);
			}

			name = I.I_2.I(439762);
			value = readParameter(request, name);
			if( value != null )
			{
				filter.setSurveyUploadButtonUpload(value);
			}

			name = I.I_2.I(439787);
			value = readParameter(request, name);
			if( value != null )
			{
				filter.setSurveyUploadButtonClose(value);
			}

			name = I.I_2.I(439811);
			value = readParameter(request, name);
			if( value != null )
			{
				filter.setSurveyUploadButtonStart(value);
			}

			name = I.I_2.I(439835);
			value = readParameter(request, name);
			if( value != null )
			{
				filter.setSurveyUploadButtonBack(value);
			}

			name = I.I_2.I(439858);
			value = readParameter(request, name);
			if( value != null )
			{
				filter.setSurveyUploadNewTitle(value);
			}

			name = I.I_2.I(439879);
			value = readParameter(request, name);
			if( value != null )
			{
				filter.setSurveyUploadNewHelp(value);
			}

			name = I.I_2.I(439899);
			value = readParameter(request, name);
			if( value != null )
			{
				filter.setSurveyUploadNewImage(value);
			}

			name = I.I_2.I(439920);
			value = readParameter(request, name);
			if( value != null )
			{
				filter.setSurveyUploadNewName(value);
			}

			name = I.I_2.I(440124);
			value = readParameter(request, name);
			if( value != null )
			{
				filter.setSurveyComebackHelp(value);
			}

			name = I.I_2.I(440143);
			value = readParameter(request, name);
			if( value != null )
			{
				filter.setSurveyComebackEmail(value);
			}

			name = I.I_2.I(440163);
			value = readParameter(request, name);
			if( value != null )
			{
				filter.setSurveyComebackEmailSubject(value);
			}

			name = I.I_2.I(440220);
			value = readParameter(request, name);
			if( value != null )
			{
				filter.setSurveyComebackEmailBody(value);
			}

			name = I.I_2.I(440276);
			value = readParameter(request, name);
			if( value != null )
			{
				filter.setSurveyComebackLinkSent(value);
			}

			name = I.I_2.I(440333);
			value = readParameter(request, name);
			if( value != null )
			{
				filter.setSurveyComebackSendButton(value);
			}

			name = I.I_2.I(440358);
			value = readParameter(request, name);
			if( value != null )
			{
				filter.setSurveyComebackInvalidEmail(value);
			}

			name = I.I_2.I(440416);
			value = readParameter(request, name);
			if( value != null )
			{
				filter.setCancelButton(value);
			}

			name = I.I_2.I(440516);
			value = readParameter(request, name);
			if( value != null )
			{
				filter.setSurveyLoginInviteeId(value);
			}

			name = I.I_2.I(440537);
			value = readParameter(request, name);
			if( value != null )
			{
				filter.setSurveyLoginInviteeIdKey(value);
			}

			name = I.I_2.I(440561);
			value = readParameter(request, name);
			if( value != null )
			{
				filter.setSurveyLoginPassword(value);
			}

			name = I.I_2.I(440581);
			value = readParameter(request, name);
			if( value != null )
			{
				filter.setSurveyLoginRespondentId(value);
			}

			name = I.I_2.I(440605);
			value = readParameter(request, name);
			if( value != null )
			{
				filter.setSurveyLoginTicket(value);
			}

			name = I.I_2.I(440623);
			value = readParameter(request, name);
			if( value != null )
			{
				filter.setSurveyLoginButton(value);
			}

			name = I.I_2.I(440641);
			value = readParameter(request, name);
			if( value != null )
			{
				filter.setSurveyLoginReturnHelp(value);
			}

			name = I.I_2.I(440663);
			value = readParameter(request, name);
			if( value != null )
			{
				filter.setSurveyLoginPasswordHelp(value);
			}

			name = I.I_2.I(440687);
			value = readParameter(request, name);
			if( value != null )
			{
				filter.setSurveyLoginInviteeHelp(value);
			}

			// Runs after all the setters whether or not any parameter was sent, so a call with no
			// matching parameters still clears the survey's up-to-date flag.
			survey.setIsUpToDate(false);
		}
		catch( SurveySecurityException ex )
		{
			// Security and lock failures get different traces with the survey id, and both are
			// rethrown, so the flag above is not cleared when a setter fails.
			ex.addMethodCallTrace(I.I_2.I(441605) + survey.getSurveyId());
			throw ex;
		}
		catch( LockException ex )
		{
			ex.addMethodCallTrace(I.I_2.I(441701) + survey.getSurveyId());
			throw ex;
		}

		// Logged only when the survey-wide properties were all applied without an exception.
		logger.debug(I.I_2.I(441479) + survey.getSurveyId() + I.I_2.I(441584) + survey.getLanguageCode());
	}

	/**
	 * Validator i takes its error text from itemValueKey(n, i). Every element is cast to
	 * Validator, but the cast only runs when that parameter is present.
	 */
	private static void applyQuestionValidators(Question question, int n, HttpServletRequest request)
	{
		// apply the error text for each validator
		ArrayList validators = question.getValidators();
		for( int i = 0; i < validators.size(); i++ )
		{
			// Validator i's error text is keyed by itemValueKey(n, i), in the order of
			// getValidators. validateSurvey checks the same keys against maxLengthOption.
			String name = SurveyFieldHtml.itemValueKey(n, i);
			String value = readParameter(request, name);
			if( value != null )
			{
				Validator validator = (Validator)validators.get(i);
				validator.setErrorMessage(value);
			}
		}
		logger.debug(I.I_2.I(441394) + n);
	}

	// Validation Methods ----------------------------------------------------------------------------------------------

	protected static void validateSurvey(ActionMessages errors, SurveyProxy survey, HttpServletRequest request, String locale)
		throws Exception
	{		
		// validateSurvey only adds messages to errors and never changes the survey. It checks the
		// request's parameters against the limits above, using the survey's current structure to
		// know which keys to look at.
		Locale loc = null;
		
		//use system default language code if none is supplied
		if( locale == null )
		{
			// Without a locale, the language code comes from SystemGlobals.getLanguage().
			loc = new Locale( SystemGlobals.getLanguage() );
		}
		else 
		{
			// The locale string goes to the Locale constructor as its language argument.
			loc = new Locale( locale );
		}
		
		String key = null;
		String message = null;	
		int maxLength = 0;
		String label = null;
		
		// The survey-wide keys are checked first, then sections, then questions, so messages are
		// added in that order.
		validateMessageKeys(request, errors, survey, loc);
	
		for( int i = 0; i < survey.getSurveySectionCount(); i++ )
		{
			int n = i+1;
			// Section titles use the same 1-based groupKey(n) as bindTableRows. The message is
			// built here instead of through checkParameter, so it uses a different prefix before
			// the number.
			key = SurveyFieldHtml.groupKey(n);
			maxLength = SurveyRequestBinder.maxLengthName;
			label = Utilities.getMessage(I.I_2.I(441272),loc);
			if( isParameterTooLong(request, key, maxLength) == true )
			{
				message = Utilities.getMessage(I.I_2.I(426234),loc) + n + I.I_2.I(811) + label;
				addMessage(errors, message, key, loc, maxLength);
			}	
		}
				
		//Validate Question objects
		for( int i = 1; i <= survey.getQuestionCount(); i++ )
		{
			Question question = survey.getQuestionAt(i);

			// Types 1, 2, 4 and 5 have extra length checks. Any other type gets only the common
			// checks after this switch.
			switch( question.getQuestionType() )
			{

				case 1:
					key = SurveyFieldHtml.itemKey(i, 0);
					maxLength = SurveyRequestBinder.maxLengthLabel;
					label = Utilities.getMessage(I.I_2.I(441286),loc); 
					checkParameter(request, errors, i, label, key, maxLength, loc);
					key = SurveyFieldHtml.itemKey(i, 1);
 					maxLength = SurveyRequestBinder.maxLengthDescription;
					label = Utilities.getMessage(I.I_2.I(441307),loc); 
					checkParameter(request, errors, i, label, key, maxLength, loc);
					key = SurveyFieldHtml.itemKey(i, 2);
 					maxLength = SurveyRequestBinder.maxLengthShort;
					label = Utilities.getMessage(I.I_2.I(441328),loc); 
					checkParameter(request, errors, i, label, key, maxLength, loc);					
					break;
				case 2:
					key = SurveyFieldHtml.cellValueKey(i, 0);
					maxLength = SurveyRequestBinder.maxLengthItemFirst;
					label = Utilities.getMessage(I.I_2.I(441343),loc); 
					checkParameter(request, errors, i, label, key, maxLength, loc);
					key = SurveyFieldHtml.cellValueKey(i, 1);
					maxLength = SurveyRequestBinder.maxLengthItemSecond;
					label = Utilities.getMessage(I.I_2.I(441358),loc);
					checkParameter(request, errors, i, label, key, maxLength, loc);
					break;
				case 4:
					validateMatrix(request, errors, (QuestionMatrix)question, i, loc);
					break;
				case 5:
					// The dropdown keys use type 3 and slot 0 for the label, as
					// applyDropdownQuestion does. The label is checked only when the stored label
					// is not null.
					Dropdown dropdown = ((QuestionDropdown)survey.getQuestionAt(i)).getDropdown();
					if( dropdown != null )
					{
						if( dropdown.getDropdownLabel() != null )
						{						
							key = SurveyFieldHtml.matrixKey(i, 0, 0, 0, 3, 0);
							maxLength = SurveyRequestBinder.maxLengthDropdownLabel;
							label = Utilities.getMessage(I.I_2.I(441237),loc);
							// The error text puts the currently stored label between two fixed
							// strings, so the user can see which dropdown exceeded the limit.
							message = label + I.I_2.I(267069) + dropdown.getDropdownLabel() + I.I_2.I(185709);
							checkParameter(request, errors, i, message, key, maxLength, loc);
						}
												
						ArrayList items = dropdown.getDropdownItems();
						// Items are checked only up to the stored count, the same bound
						// applyDropdown uses, so extra item parameters are neither bound nor
						// checked.
						for( int j = 0; j < items.size(); j++ )
						{
							DropdownItem item = (DropdownItem)items.get(j);
							key = SurveyFieldHtml.matrixKey(i, 0, 0, 0, 3, j + 1);
							maxLength = SurveyRequestBinder.maxLengthDropdownItem;
							label = Utilities.getMessage(I.I_2.I(441237),loc);
							message = label + I.I_2.I(267069) + item.getItemName() + I.I_2.I(185709);
							checkParameter(request, errors, i, message, key, maxLength, loc);
						}
					}
					break;
			}
			//Validate common field
			validateTagFields(request, errors, question, i, loc);
			
			key = SurveyFieldHtml.questionLabelKey(i);
			maxLength = SurveyRequestBinder.maxLengthHelp;
			checkParameter(request, errors, i, Utilities.getMessage(I.I_2.I(435211),loc), key, maxLength, loc);
			key = SurveyFieldHtml.questionValueKey(i);
			maxLength = SurveyRequestBinder.maxLengthHelp;
			checkParameter(request, errors, i, Utilities.getMessage(I.I_2.I(435532),loc), key, maxLength, loc);
			
			// The prompt is checked only when free text is on.
			if( question.isFreeTextOn() == true )
			{
				key = SurveyFieldHtml.rowKey(i);
				maxLength = SurveyRequestBinder.maxLengthPrompt;
				checkParameter(request, errors, i, Utilities.getMessage(I.I_2.I(437367),loc), key, maxLength, loc);
			}			

			ArrayList validators = question.getValidators();
			for( int k = 0; k < validators.size(); k++ )
			{				
				// One check per stored validator, keyed by itemValueKey(i, k) with k counted from
				// 0.
				key = SurveyFieldHtml.itemValueKey(i, k);
				maxLength = SurveyRequestBinder.maxLengthOption;
				checkParameter(request, errors, i, Utilities.getMessage(I.I_2.I(441374),loc), key, maxLength, loc);				
			}
		}
	}

	/**
	 * Every entry of messageKeys is checked against maxLengthDefault, 255. The label for one key
	 * depends on user.isPoll(). A key not matched falls back to a message key formed from a fixed
	 * prefix plus the key itself.
	 */
	private static void validateMessageKeys(HttpServletRequest request, ActionMessages errors, SurveyProxy user, Locale locale)
	{
		for( int k=0;k<SurveyRequestBinder.messageKeys.length;k++) 
		{
			String key = SurveyRequestBinder.messageKeys[k];		
			int maxLength = SurveyRequestBinder.maxLengthDefault;
			String label = "";
			
			if( Utilities.isEqual(key,I.I_2.I(439132)) == true )
			{
				label = Utilities.getMessage(I.I_2.I(439117),locale);
			}
			else if( Utilities.isEqual(key,I.I_2.I(439381)) == true )
			{
				label = Utilities.getMessage(I.I_2.I(439361),locale);
			}
			else if( Utilities.isEqual(key,I.I_2.I(439414)) == true )
			{
				label = Utilities.getMessage(I.I_2.I(439394),locale);
			}
			else if( Utilities.isEqual(key,I.I_2.I(435699)) == true )
			{
				label = Utilities.getMessage(I.I_2.I(439146),locale);
			}
			else if( Utilities.isEqual(key,I.I_2.I(439427)) == true )
			{
				label = Utilities.getMessage(I.I_2.I(423106),locale);
			}
			else if( Utilities.isEqual(key,I.I_2.I(439349)) == true )
			{
				if( user.isPoll() )
				{
					label = Utilities.getMessage(I.I_2.I(439298),locale);
				}
				else
				{
					label = Utilities.getMessage(I.I_2.I(439319),locale);
				}
			}
			else if( Utilities.isEqual(key,I.I_2.I(439287)) == true )
			{
				label = Utilities.getMessage(I.I_2.I(439258),locale);
			}
			else if( Utilities.isEqual(key,I.I_2.I(440416)) == true )
			{
				label = Utilities.getMessage(I.I_2.I(440385),locale);
			}
			else if( Utilities.isEqual(key,I.I_2.I(439201)) == true )
			{
				label = Utilities.getMessage(I.I_2.I(439172),locale);
			}	
			else if( Utilities.isEqual(key,I.I_2.I(440085)) == true )
			{
				label = Utilities.getMessage(I.I_2.I(440050),locale);
			}	
			else if( Utilities.isEqual(key,I.I_2.I(439245)) == true )
			{
				label = Utilities.getMessage(I.I_2.I(439212),locale);
			}
			else
			{
				label = Utilities.getMessage(I.I_2.I(441258)+key,locale);
			}
			// Every key is checked against the default limit. For example, a 300-character value
			// for one of these keys adds a message because 300 > 255.
			if( isParameterTooLong(request, key, maxLength) == true )
			{
				addMessage(errors, label, key, locale, maxLength);
			}
		}
	}	
	
	
	/**
	 * Follows the same path as applyTagFields: only type-1 tags with a dropdown are checked, using
	 * key type 1 with the tag index in the option slot. The label is checked in slot 0 when it is
	 * not null, and each item in slot j + 1.
	 */
	private static void validateTagFields(HttpServletRequest request, ActionMessages errors, Question question, int n, Locale locale)
	{
		String key = null;
		String label = null;
		String message = null;
		int maxLength = 0;		
		
		final ArrayList tags = question.getTagFields();
		for( int i = 0; i < tags.size(); i++ )
		{
			QuestionTagField tag = (QuestionTagField)tags.get(i);
			if( tag.getTagFieldType() == 1 )
			{
				Dropdown dropdown = tag.getDropdownOptions();
				if( dropdown != null )
				{
					if( dropdown.getDropdownLabel() != null )
					{						
						key = SurveyFieldHtml.matrixKey(n, 0, 0, i, 1, 0);
						maxLength = SurveyRequestBinder.maxLengthDropdownLabel;
						label = Utilities.getMessage(I.I_2.I(441237),locale);
						// Each message includes the currently stored text between two fixed
						// strings, so errors for several items of one question can be told apart.
						message = label + I.I_2.I(267069) + dropdown.getDropdownLabel() + I.I_2.I(185709);
						checkParameter(request, errors, n, message, key, maxLength, locale);
					}
											
					ArrayList items = dropdown.getDropdownItems();
					for( int j = 0; j < items.size(); j++ )
					{
						DropdownItem item = (DropdownItem)items.get(j);
						key = SurveyFieldHtml.matrixKey(n, 0, 0, i, 1, j + 1);
						maxLength = SurveyRequestBinder.maxLengthDropdownItem;
						label = Utilities.getMessage(I.I_2.I(441237),locale);
						message = label + I.I_2.I(267069) + item.getItemName() + I.I_2.I(185709);
						checkParameter(request, errors, n, message, key, maxLength, locale);
					}
				}				
			}
		}
	}
	
	/**
	 * Checks group headings against maxLengthHeading, label cells of types 1 and 8 against
	 * maxLengthCell, and type-2 dropdown cells against the dropdown limits. Null cells are
	 * skipped.
	 */
	private static void validateMatrix(HttpServletRequest request, ActionMessages errors, QuestionMatrix question, int n, Locale locale)
	{
		QuestionMatrixGroup[] matrixGroups = question.getGroups();
		QuestionMatrixCell[][] matrixCells = question.getCells();
		
		String key = null;
		String label = null;
		String message = null;
		int maxLength = 0;
		
		for( int i = 0; i < matrixGroups.length; i++ )
		{
			QuestionMatrixGroup group = matrixGroups[i];
			key = SurveyFieldHtml.optionKey(n, i);
			maxLength = SurveyRequestBinder.maxLengthHeading;
			label = Utilities.getMessage(I.I_2.I(441237),locale);
			message = label + I.I_2.I(267069) + group.getHeading() + I.I_2.I(185709);
			checkParameter(request, errors, n, message, key, maxLength, locale);
		}

		for( int i = 0; i < question.getRowCount(); i++ )
		{
			for( int j = 0; j < question.getColumnCount(); j++ )
			{
				// Same column-first indexing as applyMatrix: matrixCells[j][i] is column j, row i.
				QuestionMatrixCell cell = matrixCells[j][i];
				if( cell != null )
				{
					switch( cell.getType() )
					{
						case 1:
						case 8:
							key = SurveyFieldHtml.matrixCellKey(n, j, i);
							maxLength = SurveyRequestBinder.maxLengthCell;
							label = Utilities.getMessage(I.I_2.I(441237),locale);
							message = label + I.I_2.I(267069) + cell.getLabel() + I.I_2.I(185709);
							checkParameter(request, errors, n, message, key, maxLength, locale);
							break;
						case 2:
							Dropdown dropdown = cell.getDropdown();
							if( dropdown != null )
							{
								if( dropdown.getDropdownLabel() != null )
								{						
									// matrixKey gets (i, j) in the same order applyMatrix passes
									// them through applyDropdownCell, so validation checks exactly
									// the keys that binding reads.
									key = SurveyFieldHtml.matrixKey(n, i, j, 0, 2, 0);
									maxLength = SurveyRequestBinder.maxLengthDropdownLabel;
									label = Utilities.getMessage(I.I_2.I(441237),locale);
									message = label + I.I_2.I(267069) + dropdown.getDropdownLabel() + I.I_2.I(185709);
									checkParameter(request, errors, n, message, key, maxLength, locale);
								}
														
								ArrayList items = dropdown.getDropdownItems();
								for( int k = 0; k < items.size(); k++ )
								{
									DropdownItem item = (DropdownItem)items.get(k);
									key = SurveyFieldHtml.matrixKey(n, i, j, 0, 2, k + 1);
									maxLength = SurveyRequestBinder.maxLengthDropdownItem;
									label = Utilities.getMessage(I.I_2.I(441237),locale);
									message = label + I.I_2.I(267069) + item.getItemName() + I.I_2.I(185709);
									checkParameter(request, errors, n, message, key, maxLength, locale);
								}
							}						
							break;
					}
				}
			}
		}
		
	}
	
	/**
	 * Adds a message only when the value is too long. The text is a localized word, the question
	 * number n, a separator, then the label. For question 3, the label follows the number 3.
	 */
	private static void checkParameter(HttpServletRequest request, ActionMessages errors, int n, String label, String key, int maxLength, Locale locale)
	{
		if( isParameterTooLong(request, key, maxLength) == true )
		{
			String message = Utilities.getMessage(I.I_2.I(203294), locale) + I.I_2.I(1594) + n + I.I_2.I(811) + label;
			addMessage(errors, message, key, locale, maxLength);
		}
	}

	private static boolean isParameterTooLong(HttpServletRequest request, String key, int maxLength)
	{
		// Reads the raw parameter without trimming, unlike readParameter, so surrounding spaces
		// count toward the limit. A null or empty value is never too long.
		String value = request.getParameter(key);		
		if( Utilities.isNullOrEmpty(value) == true )
		{
			return false;	
		}	
			
		// Strict comparison: with a limit of 50, a 50-character value passes and a 51-character
		// value fails.
		if( maxLength < value.length() )
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	private static void addMessage(ActionMessages errors, String label, String key, Locale locale, int maxLength)
	{
		// The message is stored under the parameter's key, so a form can show it beside the
		// matching field. Its two arguments are the label and the limit as text.
		errors.add(key, new ActionMessage(I.I_2.I(441220), label, maxLength + ""));
	}
}
