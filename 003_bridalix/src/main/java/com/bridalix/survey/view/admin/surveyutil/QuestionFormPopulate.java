/*
 * Fills the admin question-editing form from three sources: built-in defaults, a question stored
 * in a survey, and an HTTP request already bound to the form. populateFromQuestion resets the form
 * through populateDefaults, overlays the stored question's common settings, and then fills the
 * type-specific fields chosen by the question's type. populateFromRequest post-processes a bound
 * form, rebuilding upload types, rating labels and option beans from request parameters.
 * populateGlobalAttributes adds survey-level data that does not depend on the question: counts,
 * plugin disk usage, plugin validators, the dropdown list, fallback error messages and matrix
 * cells. The matrix view is a sliding window whose start positions are kept in the form between
 * calls.
 */
package com.bridalix.survey.view.admin.surveyutil;

import com.bridalix.survey.business.Branch;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.QuestionDropdown;
import com.bridalix.survey.business.QuestionMatrix;
import com.bridalix.survey.business.QuestionMultiple;
import com.bridalix.survey.business.QuestionMultipleOption;
import com.bridalix.survey.business.QuestionNumeric;
import com.bridalix.survey.business.QuestionRating;
import com.bridalix.survey.business.ResourceManager;
import com.bridalix.survey.business.SurveyManager2;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.business.UserManager;
import com.bridalix.survey.business.Validator;
import com.bridalix.survey.business.ValidatorMultiple;
import com.bridalix.survey.business.ValidatorPlugin;
import com.bridalix.survey.business.Dropdown;
import com.bridalix.survey.persistence.PersistenceException;
import com.bridalix.survey.plugin.PluginManager;
import com.bridalix.survey.plugin.interfaces.IPluginRequiredValidator;
import com.bridalix.survey.plugin.interfaces.IPluginValidator;
import com.bridalix.survey.plugin.interfaces.IUserDiskUsage;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.admin.ActionUtil;
import com.bridalix.survey.view.admin.TableListGenerator;
import com.bridalix.survey.view.util.Util;

import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

/**
 * Fills question form from various sources.
 * 
 */
public class QuestionFormPopulate {
	/**
	 * In the code shown, the logger is written to only when the disk-usage plugin fails in
	 * populateGlobalAttributes.
	 */
	private static Logger log = Logger
			.getLogger("com.bridalix.survey.view.admin.surveyutil.QuestionFormPopulate");
	/**
	 * HTML-encoded forms of the piping markers, which unescapeQuestionText turns back into raw
	 * markers; String.replaceAll reads these values as regular expressions, not literal text.
	 */
	private final static String escapedOpenMarker = Util
			.htmlEncode("<<#");
	private final static String escapedCloseMarker = Util
			.htmlEncode("#>>");

	/**
	 * Populates question form with default values.
	 */
	public void populateDefaults(QuestionForm questionForm, String language) {
		// The default text is flagged with setIsDefaultQuestionText(true), and
		// populateFromQuestion clears that flag once real question text is loaded.
		questionForm.setQuestionText(Util.getEncodedMessage(
				"question.defaultText", language));
		questionForm.setIsDefaultQuestionText(true);
		questionForm.setIsRating(true);
		questionForm.setIsAdvancedOn(false);
		questionForm.setUploadOn(false);

		// The configured per-question upload cap falls back to 5 when the property is unset. The
		// initial limit is the smaller of 5 and the cap: a cap of 3 gives a limit of "3" and a
		// maximum of "3", while a cap of 10 gives "5" and "10".
		int maxCount = SystemGlobals.getIntProperty(
				"bridalix.files.uploadCountLimitPerQuestion", 5);
		questionForm.setUploadFileCountLimit(Math.min(5, maxCount) + "");
		questionForm.setUploadFileCountMaxLimit(maxCount + "");

		// Set upload instructions to idle state message of the file storage.
		String idleMessage = null;
		// Loads the survey as the system user by the id already stored in the form, so the survey
		// id must be set before this runs. Only a PersistenceException switches to the localized
		// fallback text; any other exception propagates.
		try {
			idleMessage = SurveyManager2.getSurvey(SystemGlobals
					.getSystemUser(), questionForm.getSurveyId())
					.getSurveyTexts().getSurveyUploadIdle();
		} catch (PersistenceException e) {
			idleMessage = Utilities.getMessage("survey.upload.idle", language);
		}
		questionForm.setUploadFileInstructions(idleMessage);

		questionForm.setQuestionLayout("vertical");
		questionForm.setCustomId("");
		questionForm.setTextAfter("");
		questionForm.setTextBefore("");
		questionForm.setIsFreeTextOn(false);
		// These free-text values (3 rows, 50 columns, length 255) are also written by
		// fillDefaultErrorMessages when free text is off, so both places need to change together.
		questionForm.setFreeTextRows("3");
		questionForm.setFreeTextColumns("50");
		questionForm.setFreeTextLabel("");
		questionForm.setFreeTextMaxOn(false);
		questionForm.setFreeTextMaxLength("255");
		questionForm.setFreeTextDataVar("");
		questionForm.setFreeTextMaxError(Util.getEncodedMessage(
				"question.freeText.defaultErrorMessage.freeTextTooLong",
				language));

		// Rating defaults to five levels that start at 1.
		questionForm.setRatingStartLevel(1);
		questionForm.setRatingLevel(5);
		questionForm.setRatingMaxText(Util.getEncodedMessage(
				"rating.defaultMaxValue", language));
		questionForm.setRatingMinText(Util.getEncodedMessage(
				"rating.defaultMinValue", language));
		questionForm.setRatingNALabel(Util.getEncodedMessage(
				"rating.defaultNAValue", language));
		questionForm.setRatingReqErrMsg(Util.getEncodedMessage(
				"rating.error.defaultMessage", language));
		questionForm.setNumType(1);
		questionForm.setNumFieldSize("3");
		questionForm.setNumPrefix("");
		questionForm.setNumPostfix("");
		questionForm.setNumReq(false);
		questionForm.setNumMinOn(false);
		questionForm.setNumMaxOn(false);
		questionForm.setNumMin("");
		questionForm.setNumMax("");
		questionForm.setNumError(Util.getEncodedMessage(
				"numeric.defaultErrorMessage.notAValidNumber", language));
		questionForm.setNumReqError(Util.getEncodedMessage(
				"numeric.defaultErrorMessage.answerRequired", language));
		questionForm.setNumMinError(Util.getEncodedMessage(
				"numeric.defaultErrorMessage.minimum", language));
		questionForm.setNumMaxError(Util.getEncodedMessage(
				"numeric.defaultErrorMessage.maximum", language));
		// The option count is set again once the list exists. The count has to match the list
		// size, because populateMultOptions later reads exactly that many indexed request
		// parameters.
		questionForm.setMultOptCount(5);
		questionForm.setMultColCount(1);
		questionForm.setMultMin(0);
		questionForm.setMultMinError(Util.getEncodedMessage(
				"multiple.defaultErrorMessage.minSelections", language));
		questionForm.setMultMax(0);
		questionForm.setMultMaxError(Util.getEncodedMessage(
				"multiple.defaultErrorMessage.maxSelections", language));
		questionForm.setMultColCount(1);
		questionForm.setMultOtherDataVar("");
		int defaultCount = 5;
		// Five empty option beans give a new question five blank answer rows.
		ArrayList list = new ArrayList(defaultCount);
		for (int i = 0; i < defaultCount; i++) {
			list.add(new QuestionMultOptionBean());
		}
		questionForm.setMultOptions(list);
		questionForm.setMultOptCount(defaultCount);
		questionForm.setDropdownItems("");
		questionForm.setDropdownLabel("");
		questionForm.setDropdownSaveName("");
		// A dropdown minimum or maximum of 0 is treated as no limit by fillDefaultErrorMessages,
		// which then resets the matching messages.
		questionForm.setDropdownMin(0);
		questionForm.setDropdownMinError(Util.getEncodedMessage(
				"dropdown.defaultErrorMessage.minSelections", language));
		questionForm.setDropdownMax(0);
		questionForm.setDropdownMaxError(Util.getEncodedMessage(
				"dropdown.defaultErrorMessage.maxSelections", language));
		questionForm.setDropdownDataVars("");
		questionForm.setMatrixExists(false);
		// The actual matrix dimensions start at 5x5. The "New" string counts are the editable
		// resize fields, and populateMatrix overwrites them from the matrix unless keepNew is set.
		questionForm.setMatrixColCount(5);
		questionForm.setMatrixRowCount(5);
		questionForm.setMatrixVisibleRowCount(5);
		questionForm.setMatrixShowHiddenRowsLabel("");

		questionForm.setMatrixNewColCount("5");
		questionForm.setMatrixNewRowCount("5");
		questionForm.setMatrixNewVisibleRowCount("5");
	}

	/**
	 * Sets question form attributes that are independent of the actual model
	 * question. I.e. they should be valid regardless of what the current
	 * question number is.
	 */
	public void populateGlobalAttributes(HttpServletRequest request,
			QuestionForm questionForm, User2 user, SurveyProxy survey,
			boolean fromRequest) {
		// Reads the form's question number, so that number must already be set on the form.
		// fromRequest decides whether plugin validator selections come from the request or from
		// the stored question.
		questionForm.setFolderId(survey.getSurveyGroupId());
		questionForm.setSurveyId(survey.getSurveyId());
		questionForm.setQuestionCount(survey.getQuestionCount());
		questionForm.setPipingEnabled(Util.isPipingEnabled(survey));

		int questionNo = questionForm.getQuestionNo();
		// Question numbers start at 1 here: question 1 has no previous question.
		questionForm.setPrevQuestionExists(questionNo > 1);
		questionForm.setAllUploadTypes(SystemGlobals.getAllowedUploadTypes());

		// Only the first registered disk-usage plugin is consulted. With no plugin, the disk
		// fields are left untouched and the limit flag stays as it was.
		ArrayList list = PluginManager
				.getPluginsByInterface(IUserDiskUsage.class.getName());
		if (list != null && 0 < list.size()) {

			// Disk usage is read for the survey owner, or for the current
			// user if the owner is not found.
			User2 ownerUser = null;
			// Usage is read for the survey owner named in the "ohp_ownedBy" attribute. If the
			// owner cannot be found by login, the current user is used instead.
			String ownerLogin = survey.getAttribute("ohp_ownedBy");
			if (!user.getLogin().equals(ownerLogin)) {
				ownerUser = UserManager.getUserByLogin(ownerLogin);
				if (ownerUser == null)
					ownerUser = user;
			} else {
				ownerUser = user;
			}
			try {
				// Plugin values are divided by 1073741824 (2^30) with integer division, so they
				// are truncated to whole units: 1610612736 gives "1", and anything below
				// 1073741824 gives "0".
				questionForm.setUploadDiskUsageLimit(((IUserDiskUsage) list
						.get(0)).getDiskUsageLimit(ownerUser.getUserId())
						/ 1073741824L
						+ ""); // 1 gigabyte
				questionForm.setCurrentUploadDiskUsage(((IUserDiskUsage) list
						.get(0)).getCurrentDiskUsage(ownerUser.getUserId())
						/ 1073741824L
						+ ""); // 1 gigabyte
			} catch (Exception e) {
				// Any exception from the plugin is caught here. The limit is then shown as the
				// text "0 (got error)", and the flag below is still turned on, so that text is
				// displayed.
				log.error(ActionUtil.getLogStartText(user)
						+ "QuestionFormPopulate.populateGlobalAttributes(): "
						+ "Could not get upload limits from plugin. Setting values to 0. "
						+ e.getMessage());
				questionForm.setUploadDiskUsageLimit("0 (got error)");
				questionForm.setCurrentUploadDiskUsage("0");
			}
			questionForm.setUploadDiskUsageLimitOn(true);
		}
		// fillDefaultErrorMessages only replaces messages for features that are switched off or
		// have empty text. It therefore works on whatever values the form holds at this point,
		// whether they came from a question or a request.
		populatePluginValidators(request, questionForm, survey, fromRequest);
		String language = user.getPreferences().getLanguage();
		populateDropdownList(questionForm, user, language);
		this.fillDefaultErrorMessages(questionForm, language);
		// Matrix cells are built here only when the form is not already marked as a matrix.
		// populateFromQuestion sets that flag after building the cells itself, so cells already on
		// a matrix form are not rebuilt twice.
		Question question = survey.getQuestionAt(questionNo);
		// Matrix question.
		if (question.getQuestionType() == Question.QUESTION_MATRIX) {
			if (!questionForm.getIsMatrix()) {
				populateMatrix(questionForm, question, language, false);
			}
		}
	}

	/**
	 * Adds the question options to the position specified in the question form.
	 * The amount of added options comes from the form's insert option count.
	 */
	public void addMultOptionsAtInsertIndex(QuestionForm questionForm) {
		// Inserts the insert count of empty beans at the insert index and shifts the later options
		// down. For example, with 5 options, index 2 and count 3, the new beans take positions
		// 2-4, the old options 2-4 move to 5-7, and the count becomes 8. An index outside 0..size
		// makes ArrayList.addAll throw IndexOutOfBoundsException.
		int multCount = questionForm.getMultOptCount();
		int formCount = questionForm.getMultInsertOptCount();
		ArrayList tempOptions = new ArrayList(formCount);
		for (int i = 0; i < formCount; i++) {
			tempOptions.add(new QuestionMultOptionBean());
		}
		ArrayList options = questionForm.getMultOptions();
		options.addAll(questionForm.getMultInsertIndex(), tempOptions);
		questionForm.setMultOptions(options);
		questionForm.setMultOptCount(multCount + formCount);
	}

	/**
	 * Populates displayed question form by values from question-object.
	 */
	public void populateFromQuestion(QuestionForm questionForm,
			SurveyProxy survey, int questionNo, String language) {
		Question question = survey.getQuestionAt(questionNo);
		// Resetting to defaults first means every field the question type does not set keeps a
		// known default. populateDefaults reloads the survey by the form's survey id, so that id
		// must be set before this call.
		populateDefaults(questionForm, language);
		questionForm.setQuestionText(Util.getEncodedString(question
				.getQuestionText()));
		questionForm.setIsDefaultQuestionText(false);
		question.refreshTempLists();

		// Free text.
		questionForm.setIsFreeTextOn(question.isFreeTextOn());
		questionForm.setFreeTextRows(question.getFreeTextRows() + "");
		questionForm.setFreeTextColumns(question.getFreeTextColumns() + "");
		questionForm.setFreeTextLabel(Util.getEncodedString(question
				.getFreeTextLabel()));
		questionForm.setIsFreeTextUploadOn(question.getUploadType() == 1);

		// Free text Max. length.
		Validator validator = question.getValidatorByTypes(2, 5);
		if (validator != null) {
			questionForm.setFreeTextMaxOn(true);
			questionForm.setFreeTextMaxError(Util.getEncodedString(validator.getErrorMessage()));
			questionForm.setFreeTextMaxLength(validator.getLongValue1() + "");
		}
		questionForm.setFreeTextDataVar(Util.getEncodedString(question.getFreeTextDataVar()));
		questionForm.setUploadFileCountLimit(question.getUploadFileCountLimit()
				+ "");
		// Read here as a string property, while populateDefaults reads it as an int; both fall
		// back to 5.
		questionForm.setUploadFileCountMaxLimit(SystemGlobals.getStringProperty(
						"bridalix.files.uploadCountLimitPerQuestion", "5"));
		questionForm.setAllUploadTypes(SystemGlobals.getAllowedUploadTypes());
		questionForm.setUploadTypes(question.getUploadTypes());
		// A question-specific instruction text wins over the survey's idle upload text. Only null
		// falls back, so an empty stored instruction is kept.
		questionForm.setUploadFileInstructions(question
				.getUploadFileInstructions() == null ? survey
				.getSurveyTexts().getSurveyUploadIdle() : question
				.getUploadFileInstructions());
		questionForm.setQuestionLayout(Util.getEncodedString(question
				.getQuestionLayout()));
		questionForm.setIsAnswerRotationOn(question.getAnswerRotation());
		questionForm.setIsHiddenQuestionOn(question.getHiddenQuestion());
		questionForm.setCustomId(Util.getEncodedString(question.getCustomId()));

		// Is the advanced section open.
		boolean isAdvancedOn = false;
		isAdvancedOn = isAdvancedOn ? true : question.getAnswerRotation();
		isAdvancedOn = isAdvancedOn ? true : !Utilities.isNullOrEmpty(question.getCustomId());
		isAdvancedOn = isAdvancedOn ? true : !Utilities.isNullOrEmpty(question.getTextBefore());
		isAdvancedOn = isAdvancedOn ? true : !Utilities.isNullOrEmpty(question.getTextAfter());
		isAdvancedOn = isAdvancedOn ? true : !"vertical".equals(question.getQuestionLayout());
		isAdvancedOn = isAdvancedOn ? true : (question.getUploadTypes() != null && 0 < question.getUploadTypes().size());
		questionForm.setIsAdvancedOn(isAdvancedOn);
		questionForm.setTextBefore(Util.getEncodedString(question.getTextBefore()));
		questionForm.setTextAfter(Util.getEncodedString(question.getTextAfter()));

		// Reset
		questionForm.setIsRating(false);
		questionForm.setIsDropdown(false);
		questionForm.setIsMatrix(false);
		questionForm.setIsMultiple(false);
		questionForm.setIsNumeric(false);
		questionForm.setIsNoType(false);

		// Does this question have a branch?
		ArrayList branchList = survey.getBranchList();
		boolean branchExists = false;
		for (int i = 0; i < branchList.size(); i++) {
			Branch branch = (Branch) branchList.get(i);
			if (branch.containsQuestion(questionNo)) {
				branchExists = true;
				break;
			}
		}
		questionForm.setBranchExists(branchExists);
		// Each helper casts the question to its subclass, so a type code that does not match the
		// object's class would raise ClassCastException.
		switch (question.getQuestionType()) {
			case Question.QUESTION_RATING:
				questionForm.setIsRating(true);
				populateRating(questionForm, question, language);
				break;
			case Question.QUESTION_NUMERIC:
				questionForm.setIsNumeric(true);
				populateNumeric(questionForm, question, language);
				break;
			case Question.QUESTION_MULTIPLE:
				questionForm.setIsMultiple(true);
				populateMultiple(questionForm, question, language);
				// The hide-filtered-options setting is read from the survey's attributes, not from
				// the question.
				questionForm.setMultHideFilteredOptions(survey
						.getAttribute("hideFilteredOptions"));
				break;
			case Question.QUESTION_MATRIX:
				questionForm.setIsMatrix(true);
				populateMatrix(questionForm, question, language, false);
				break;
			case Question.QUESTION_DROPDOWN:
				questionForm.setIsDropdown(true);
				populateDropdownQuestion(questionForm, question, language);
				break;
			default:
				questionForm.setIsNoType(true);
				break;
		}
	}

	/**
	 * Populates question properties (deserialized from HTTP request) into the
	 * QuestionForm.
	 */
	public void populateFromRequest(HttpServletRequest request,
			QuestionForm questionForm) {
		// The order relies on bound values: populateRatingLabels needs the rating level and start
		// level, and populateMultOptions needs the option count already in the form. When the
		// request has no freeTextMaxLength parameter, the length becomes empty instead of keeping
		// its earlier value.
		unescapeQuestionText(questionForm);
		populateUploadSettings(request, questionForm);
		populateRatingLabels(request, questionForm);
		populateMultOptions(request, questionForm);
		if (request.getParameter("freeTextMaxLength") == null) {
			questionForm.setFreeTextMaxLength("");
		}
	}

	/**
	 * Populates Dropdown list into the question form.
	 */
	public boolean populateDropdown(QuestionForm questionForm, User2 user) {
		// Returns false when the id is not positive, when no dropdown is found, or when any
		// exception occurs. If an exception happens midway, the setters already called have still
		// changed the form.
		try {
			long dropdownId = questionForm.getDropdownId();
			if (dropdownId <= 0)
				return false;
			ResourceManager dropdownManager = ResourceManager.getInstance();
			Dropdown dropdown = dropdownManager.getDropdown(user, dropdownId);
			if (dropdown == null)
				return false;
			questionForm.setDropdownSize(dropdown.getDropdownSize());
			questionForm.setDropdownMultipleOn(dropdown.getMultipleOn());
			questionForm.setDropdownSortOn(dropdown.getSortOn());
			questionForm.setDropdownItemCount(dropdown.getItems().size());
			questionForm.setDropdownLabel(Util.getEncodedString(dropdown.getDropdownLabel()));
			// Items are joined into one text using the system field separator and then
			// HTML-encoded for display.
			questionForm.setDropdownItems(Util.getEncodedString(dropdown.getItemsAsText(SystemGlobals.getFieldSeparator())));
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/**
	 * Populates the matrix related properties into the question form. The old
	 * matrix cells will be cleared and build brand new.
	 */
	public void populateMatrix(QuestionForm questionForm, Question question,
			String language, boolean keepNew) {
		// The cast requires a matrix question. With keepNew true, resize values the user has typed
		// but not yet applied are preserved; all cells are rebuilt from the matrix on every call.
		QuestionMatrix matrix = (QuestionMatrix) question;
		questionForm.setMatrixExists(true);

		// Ordinary matrix properties.
		questionForm.setMatrixRowCount(matrix.getRowCount());
		questionForm.setMatrixColCount(matrix.getColumnCount());
		questionForm.setMatrixVisibleRowCount(matrix.getVisibleRowCount());
		String hiddenRowsLabel = matrix.getShowHiddenRowsLabel();
		// A missing hidden-rows label is shown as an empty string.
		questionForm.setMatrixShowHiddenRowsLabel(hiddenRowsLabel == null ? ""
				: hiddenRowsLabel);
		if (!keepNew) {
			questionForm.setMatrixNewRowCount("" + matrix.getRowCount());
			questionForm.setMatrixNewColCount("" + matrix.getColumnCount());
			questionForm.setMatrixNewVisibleRowCount(""
					+ matrix.getVisibleRowCount());
		}

		// Cells and labels.
		questionForm.setMatrixCells(buildMatrixCells(questionForm, matrix,
				language));
		questionForm.setMatrixGroups(TableListGenerator.getMatrixGroups(
				matrix, language));
	}

	private void unescapeQuestionText(QuestionForm questionForm) {
		// Turns the HTML-encoded piping markers in the submitted question text back into raw
		// markers. Null or empty text is left unchanged.
		String text = questionForm.getQuestionText();
		if (Utilities.isNullOrEmpty(text))
			return;
		text = text.replaceAll(this.escapedOpenMarker,
				"<<#");
		text = text.replaceAll(this.escapedCloseMarker,
				"#>>");
		questionForm.setQuestionText(text);
	}

	private void populateUploadSettings(HttpServletRequest request,
			QuestionForm questionForm) {
		// Looks for one checkbox per allowed type, named "uploadType_" plus the type. Only allowed
		// types can appear in the result, and they keep the allowed list's order.
		ArrayList allowed = SystemGlobals.getAllowedUploadTypes();
		ArrayList types = new ArrayList();
		for (int i = 0; i < allowed.size(); i++) {
			if (Util.getRequestCheckBoxValue(request, "uploadType_"
					+ (String) allowed.get(i))) {
				types.add(allowed.get(i));
			}
		}
		questionForm.setUploadTypes(types);
		// When the parameter is absent, the upload count limit falls back to "1", not to the
		// default of 5 used in populateDefaults.
		questionForm.setUploadFileCountLimit(Util.getRequestStringValue(
				request, "uploadFileCountLimit", "1"));
		questionForm.setUploadFileCountMaxLimit(SystemGlobals.getStringProperty(
						"bridalix.files.uploadCountLimitPerQuestion", "5"));

		// Set upload instructions to idle state message of the file storage.
		User2 user = ActionUtil.getUser(request);
		String idleMessage = null;
		try {
			idleMessage = SurveyManager2.getSurvey(user, questionForm.getSurveyId())
					.getSurveyTexts().getSurveyUploadIdle();
		} catch (PersistenceException e) {
			idleMessage = Utilities.getMessage("survey.upload.idle", user
					.getPreferences().getLanguage());
		}
		String instructions = Util.getRequestStringValue(request,
				"uploadFileInstructions", idleMessage);
		questionForm.setUploadFileInstructions(instructions);
		questionForm.setAllUploadTypes(SystemGlobals.getAllowedUploadTypes());
	}

	/**
	 * Reads multiple options from request into a list. The previous option
	 * settings are lost. The amount of options comes from the form's option
	 * count.
	 */
	private void populateMultOptions(HttpServletRequest request,
			QuestionForm questionForm) {
		// Builds exactly count beans from the parameters indexed 0 to count-1, replacing the
		// previous list. The insert count only sets the initial capacity of the list. Missing
		// layout parameters become 0 through Utilities.toInt. Each label is stored both raw and
		// HTML-encoded.
		int count = questionForm.getMultOptCount();
		int insertCount = questionForm.getMultInsertOptCount();
		ArrayList options = new ArrayList(count + insertCount);
		for (int i = 0; i < count; i++) {
			QuestionMultOptionBean bean = new QuestionMultOptionBean();
			String answerText = request.getParameter("multOpt" + i);
			bean.setLabel(answerText);
			bean.setLabelHTMLEncoded(Util.getEncodedString(answerText));
			bean.setDataVar(Util.getRequestStringValue(request, "dataVar" + i,
					""));
			bean.setLayout(Utilities.toInt(request
					.getParameter("multOptLayout" + i), 0));
			bean.setImageUrl(Util.getRequestStringValue(request,
					"multOptImageUrl" + i, ""));
			bean.setImageLayout(Utilities.toInt(request
					.getParameter("multOptImageLayout" + i), 0));
			options.add(bean);
		}
		questionForm.setMultOptions(options);
	}

	/*
	 * Reads the rating value labels from the request into the form.
	 */
	private void populateRatingLabels(HttpServletRequest request,
			QuestionForm questionForm) {
		// Produces levelCount+1 labels for indices 0 to levelCount. When the rating starts at 1,
		// slot 0 holds an empty placeholder: level 5 starting at 1 gives "" followed by the five
		// submitted labels, while starting at 0 reads all six labels from the request.
		int levelCount = questionForm.getRatingLevel();
		ArrayList labels = new ArrayList(levelCount + 1);
		for (int i = 0; i <= levelCount; i++) {
			String hidden = request.getParameter("ratingValueLabel" + i);
			if (i == 0 && questionForm.getRatingStartLevel() == 1) {
				labels.add("");
			} else {
				labels.add(Util.getEncodedString(hidden));
			}
		}
		questionForm.setRatingLabels(labels);
	}

	/*
	 * Writes default error messages in the Question form, if its errors are
	 * switched off or there's no text saved.
	 */
	private void fillDefaultErrorMessages(QuestionForm questionForm,
	        String language) {

		// Free text.
		if (!questionForm.getIsFreeTextOn()) {
			// Switching free text off discards any edited sizes, label, upload flag, limit and
			// message, restoring the same values that populateDefaults sets.
			questionForm.setFreeTextRows("3");
			questionForm.setFreeTextColumns("50");
			questionForm.setFreeTextLabel("");
			questionForm.setIsFreeTextUploadOn(false);
			questionForm.setFreeTextMaxOn(false);
			questionForm.setFreeTextMaxLength("255");
			questionForm.setFreeTextMaxError(Util.getEncodedMessage("question.freeText.defaultErrorMessage.freeTextTooLong",
			        language));
		}

		// Rating.
		if (!questionForm.getRatingReq() || Utilities.isNullOrEmpty(questionForm.getRatingReqErrMsg())) {
			// The default message is used unless the rating is required and already has text, so a
			// custom message on a required rating is kept.
			questionForm.setRatingReqErrMsg(Util.getEncodedMessage("rating.error.defaultMessage",
			        language));
		}

		// Numeric.
		if (!questionForm.getNumReq() || Utilities.isNullOrEmpty(questionForm.getNumReqError())) {
			questionForm.setNumReqError(Util.getEncodedMessage("numeric.defaultErrorMessage.answerRequired",
			        language));
		}

		if (!questionForm.getNumMinOn()) {
			// For a minimum or maximum that is switched off, only an empty message and a null
			// bound are filled in. Unlike the rating rule above, an off bound keeps its custom
			// message.
			if (Utilities.isNullOrEmpty(questionForm.getNumMinError())) questionForm.setNumMinError(Util.getEncodedMessage("numeric.defaultErrorMessage.minimum",
			        language));
			if (questionForm.getNumMin() == null) questionForm.setNumMin("");
		}

		if (!questionForm.getNumMaxOn()) {
			if (Utilities.isNullOrEmpty(questionForm.getNumMaxError())) questionForm.setNumMaxError(Util.getEncodedMessage("numeric.defaultErrorMessage.maximum",
			        language));
			if (questionForm.getNumMax() == null) questionForm.setNumMax("");
		}
		// Multiple choice.
		if (questionForm.getMultMin() == 0 || Utilities.isNullOrEmpty(questionForm.getMultMinError())) questionForm.setMultMinError(Util.getEncodedMessage("multiple.defaultErrorMessage.minSelections",
		        language));
		if (questionForm.getMultMax() == 0 || Utilities.isNullOrEmpty(questionForm.getMultMaxError())) questionForm.setMultMaxError(Util.getEncodedMessage("multiple.defaultErrorMessage.maxSelections",
		        language));
		// Dropdown.
		if (questionForm.getDropdownMin() == 0 || Utilities.isNullOrEmpty(questionForm.getDropdownMinError())) questionForm.setDropdownMinError(Util.getEncodedMessage("dropdown.defaultErrorMessage.minSelections",
		        language));
		if (questionForm.getDropdownMax() == 0 || Utilities.isNullOrEmpty(questionForm.getDropdownMaxError())) questionForm.setDropdownMaxError(Util.getEncodedMessage("dropdown.defaultErrorMessage.maxSelections",
		        language));
	}

	private void populateRating(QuestionForm questionForm, Question question,
	        String language) {
		// The required flag is set only when the required validator exists. Because
		// populateDefaults does not touch that flag, it otherwise keeps whatever value the form
		// already held.
		QuestionRating rating = (QuestionRating)question;
		questionForm.setRatingMaxText(Util.getEncodedString(rating.getMaxText()));
		questionForm.setRatingMinText(Util.getEncodedString(rating.getMinText()));
		questionForm.setRatingStartLevel(rating.getRatingStartLevel());
		questionForm.setRatingLevel(rating.getRatingLevel());
		questionForm.setRatingNALabel(Util.getEncodedString(rating.getNALabel()));
		questionForm.setRatingLabels(rating.getRatingLabelStrings());
		questionForm.setRatingDataVar(Util.getEncodedString(rating.getDataVar()));

		// Becomes required.
		Validator validator = rating.getValidatorByTypes(4, 1);
		if (validator != null) {
			questionForm.setRatingReq(true);
			questionForm.setRatingReqErrMsg(Util.getEncodedString(validator.getErrorMessage()));
		}
	}

	private void populateNumeric(QuestionForm questionForm, Question question,
	        String language) {
		QuestionNumeric numeric = (QuestionNumeric)question;
		// For numeric type 1, bounds are shown from the validator's long value; other types use
		// its double value. A minimum of 10 therefore appears as "10" or as "10.0". Each of the
		// four validators is looked up on its own, and any that is missing leaves the
		// populateDefaults value in place.
		int type = numeric.getNumericType();
		questionForm.setNumType(type);
		questionForm.setNumPrefix(Util.getEncodedString(numeric.getPrefixLabel()));
		questionForm.setNumPostfix(Util.getEncodedString(numeric.getPostfixLabel()));
		questionForm.setNumFieldSize(numeric.getFieldSize() + "");
		questionForm.setNumDataVar(Util.getEncodedString(numeric.getDataVar()));

		// Minimum.
		Validator validator = numeric.getValidatorByTypes(1, 13);
		if (validator != null) {
			questionForm.setNumMinOn(true);
			questionForm.setNumMinError(Util.getEncodedString(validator.getErrorMessage()));
			if (type == 1) {
				questionForm.setNumMin(validator.getLongValue1() + "");
			} else {
				questionForm.setNumMin(validator.getDoubleValue1() + "");
			}
		}

		// Maximum.
		validator = numeric.getValidatorByTypes(1, 9);
		if (validator != null) {
			questionForm.setNumMaxOn(true);
			questionForm.setNumMaxError(Util.getEncodedString(validator.getErrorMessage()));
			if (type == 1) {
				questionForm.setNumMax(validator.getLongValue1() + "");
			} else {
				questionForm.setNumMax(validator.getDoubleValue1() + "");
			}
		}

		// Becomes required.
		validator = numeric.getValidatorByTypes(1, 5);
		if (validator != null) {
			questionForm.setNumReq(true);
			questionForm.setNumReqError(Util.getEncodedString(validator.getErrorMessage()));
		}

		// Invalid number.
		validator = numeric.getValidatorByTypes(1, 1);
		if (validator != null) {
			questionForm.setNumError(Util.getEncodedString(validator.getErrorMessage()));
		}
	}

	private void populateMultiple(QuestionForm questionForm, Question question,
	        String language) {
		QuestionMultiple multiple = (QuestionMultiple)question;
		questionForm.setMultOn(multiple.getMultipleOn());
		questionForm.setMultColCount(multiple.getColumnCount());
		questionForm.setMultChoiceFilterData(multiple.getAttribute("multChoiceFilterData"));
		questionForm.setMultOtherDataVar(Util.getEncodedString(multiple.getExtraText()));

		// Options.
		int count = multiple.getOptionCount();
		int maxCount = count;
		int lastOption = count - 1;
		if (count < 5) maxCount = 5;
		ArrayList options = new ArrayList(maxCount);

		boolean optionsHasImages = false;
		for (int i = 0; i < maxCount; i++) {
			QuestionMultOptionBean bean = new QuestionMultOptionBean();
			if (i < count) {
				QuestionMultipleOption option = multiple.getOption(i);
				bean.setLayout(option.getLayout());
				bean.setImageUrl(Util.getEncodedString(option.getImage()));
				bean.setImageLayout(option.getImageLayout());
				if (!Utilities.isNullOrEmpty(option.getImage()))
					optionsHasImages = true;
				String label = option.getText();
				// Only the last option can be the "other" answer, and only when it has a field and
				// a non-null label. Its label is reformatted and the other-answer flag is set.
				if (i == lastOption && option.getHasField()) {
					if (label != null) {
						label = Utilities.formatOtherLabel(label);
						questionForm.setMultOtherOn(true);
					}
				}
				bean.setLabelHTMLEncoded(Util.getEncodedString(label));
				bean.setDataVar(Util.getEncodedString(option.getDataVar()));
			}
			options.add(bean);
		}
		questionForm.setMultOptions(options);
		questionForm.setMultOptCount(maxCount);
		questionForm.setMultImagesOn(optionsHasImages);

		// Min.
		ValidatorMultiple validator = (ValidatorMultiple)multiple.getValidatorByTypes(3, 2);
		if (validator != null) {
			questionForm.setMultMin(validator.getLongValue1());
			questionForm.setMultMinError(Util.getEncodedString(validator.getErrorMessage()));
		}

		// Max.
		validator = (ValidatorMultiple)multiple.getValidatorByTypes(3, 3);
		if (validator != null) {
			questionForm.setMultMax(validator.getLongValue1());
			questionForm.setMultMaxError(Util.getEncodedString(validator.getErrorMessage()));
		}
	}

	private void populateDropdownQuestion(QuestionForm questionForm,
	        Question question, String language) {
		QuestionDropdown dropdownQuestion = (QuestionDropdown)question;
		// Copies the shared dropdown resource's settings and its id, so the resource selector
		// shows the current choice. The minimum and maximum are narrowed from long to int.
		Dropdown dropdown = dropdownQuestion.getDropdown();
		questionForm.setDropdownSize(dropdown.getDropdownSize());
		questionForm.setDropdownMultipleOn(dropdown.getMultipleOn());
		questionForm.setDropdownSortOn(dropdown.getSortOn());
		questionForm.setDropdownLabel(Util.getEncodedString(dropdown.getDropdownLabel()));
		questionForm.setDropdownId(dropdown.getDropdownId());
		questionForm.setDropdownItemCount(dropdown.getItems().size());
		questionForm.setDropdownItems(Util.getEncodedString(dropdown.getItemsAsText(SystemGlobals.getFieldSeparator())));
		questionForm.setDropdownDataVars(dropdown.getDropdownDataVars());

		// Min.
		Validator validator = dropdownQuestion.getValidatorByTypes(7, 2);
		if (validator != null) {
			questionForm.setDropdownMin((int)validator.getLongValue1());
			questionForm.setDropdownMinError(Util.getEncodedString(validator.getErrorMessage()));
		}

		// Max.
		validator = dropdownQuestion.getValidatorByTypes(7, 3);
		if (validator != null) {
			questionForm.setDropdownMax((int)validator.getLongValue1());
			questionForm.setDropdownMaxError(Util.getEncodedString(validator.getErrorMessage()));
		}
	}

	private QuestionMatrixCellBean[][] buildMatrixCells(
	        QuestionForm questionForm, QuestionMatrix matrix, String language) {

		// Update the displayed dimension and map settings according to the
		// number of hidden columns and rows.
		this.updateMatrixColumnWindow(questionForm, matrix);
		this.updateMatrixRowWindow(questionForm, matrix);
		this.updateMatrixMapZoom(questionForm, matrix);

		// Build the cells of the visible part of the matrix.
		int displayColumnCount = questionForm.getMatrixDisplayColCount();
		int displayRowCount = questionForm.getMatrixDisplayRowCount();
		return ActionUtil.buildMatrixCellBeans(matrix,
		        questionForm.getMatrixDisplayColStart(),
		        questionForm.getMatrixDisplayRowStart(), displayColumnCount,
		        displayRowCount, language);
	}

	/**
	 * Updates the map's zoom level from the larger of the matrix dimensions,
	 * one zoom step for every 30 cells.
	 */
	private void updateMatrixMapZoom(QuestionForm questionForm,
	        QuestionMatrix matrix) {
		if (!questionForm.getMatrixMapOn()) {
			return;
		}
		int colCount = matrix.getColumnCount();
		int rowCount = matrix.getRowCount();
		int size = colCount;
		if (rowCount > size) {
			size = rowCount;
		}

		// Round up as integer division works by rounding down.
		int zoom = (size + 29) / 30;
		questionForm.setMatrixMapZoom(zoom);
	}

	private void updateMatrixColumnWindow(QuestionForm questionForm,
	        QuestionMatrix matrix) {
		int colCount = matrix.getColumnCount();
		// Matrices with up to 18 columns are shown whole; wider ones get a 15-column window. The
		// start is clamped to at least 0 and pulled back so the window never runs past the last
		// column. With 40 columns and a stored start of 30, only 10 columns remain, so the start
		// becomes 25 (columns 25-39) with the left arrow on and the right arrow off.
		int windowColumns = 15;
		if (colCount <= 18) {
			questionForm.setMatrixDisplayColStart(0);
			questionForm.setMatrixDisplayColCount(colCount);
			questionForm.setMatrixArrowRight(false);
			questionForm.setMatrixArrowLeft(false);
			return;
		}
		int colStart = questionForm.getMatrixDisplayColStart();
		if (colStart < 0) colStart = 0;
		if (colCount - colStart < windowColumns) {
			colStart = colCount - windowColumns;
		}
		questionForm.setMatrixDisplayColStart(colStart);
		questionForm.setMatrixDisplayColCount(windowColumns);
		boolean leftOn = colStart > 0;
		boolean rightOn = colStart + windowColumns < colCount;
		questionForm.setMatrixArrowLeft(leftOn);
		questionForm.setMatrixArrowRight(rightOn);
		questionForm.setMatrixMapOn(true);
	}

	private void updateMatrixRowWindow(QuestionForm questionForm,
	        QuestionMatrix matrix) {
		int rowCount = matrix.getRowCount();
		// Rows use a 20-row window, and the threshold is also 20. With 50 rows and a stored start
		// of 45, the start becomes 30, so the up arrow is on and the down arrow is off.
		int windowRows = 20;
		if (rowCount <= 20) {
			questionForm.setMatrixDisplayRowStart(0);
			questionForm.setMatrixDisplayRowCount(rowCount);
			questionForm.setMatrixArrowUp(false);
			questionForm.setMatrixArrowDown(false);
			return;
		}
		int rowStart = questionForm.getMatrixDisplayRowStart();
		if (rowStart < 0) rowStart = 0;
		if (rowCount - rowStart < windowRows) {
			rowStart = rowCount - windowRows;
		}
		questionForm.setMatrixDisplayRowStart(rowStart);
		questionForm.setMatrixDisplayRowCount(windowRows);
		boolean leftOn = rowStart > 0;
		boolean rightOn = rowStart + windowRows < rowCount;
		questionForm.setMatrixArrowUp(leftOn);
		questionForm.setMatrixArrowDown(rightOn);
		questionForm.setMatrixMapOn(true);
	}

	private void populatePluginValidators(HttpServletRequest request,
	        QuestionForm questionForm, SurveyProxy survey, boolean fromRequest) {
		Question question = survey.getQuestionAt(questionForm.getQuestionNo());
		// Every plugin returned for either interface is cast to IPluginValidator, so each one must
		// implement it. Plugins for which canValidate(1) is false are skipped.
		ArrayList plugins = PluginManager.getPluginsByInterface(new String[] {
		        IPluginValidator.class.getName(),
		        IPluginRequiredValidator.class.getName() });
		ArrayList beans = new ArrayList();
		int selectedCount = 0;
		for (int i = 0; i < plugins.size(); i++) {
			IPluginValidator plugin = (IPluginValidator)plugins.get(i);
			if (!plugin.canValidate(1)) continue;
			String pluginName = plugin.getClass().getName();
			String pluginId = Utilities.getPluginId(pluginName);
			HashMap values = null;
			boolean isSelected = false;
			int targetType = 8;
			int validatorType = 1;

			// For a request, a plugin is selected if its class name is among the "validatorPlugin"
			// values, and its settings are the parameters prefixed with its plugin id. Its target
			// and validator types then stay at 8 and 1.
			if (fromRequest) {
				String[] selectedPlugins = request
				        .getParameterValues("validatorPlugin");
				isSelected = Util.isPresent(selectedPlugins, pluginName);
				values = ActionUtil.getRequestParamsWithPrefix(request,
				        pluginId);
			} else {
				// For a stored question, an existing validator supplies the selection, attributes
				// and types. Otherwise the plugin renders its HTML from an empty map.
				ValidatorPlugin validator = ActionUtil
				        .findValidatorPlugin(question, pluginName);
				if (validator != null) {
					isSelected = true;
					values = validator.getAttributes();
					targetType = validator.getTargetType();
					validatorType = validator.getValidatorType();
				} else {
					values = new HashMap();
				}
			}
			String translatedName = Utilities.getPluginMessage(pluginName, "name");
			PluginExtendedBean bean = new PluginExtendedBean(pluginName,
			        translatedName, isSelected);
			bean.setSimpleHTML(plugin.getSimpleHTML(values));
			bean.setTargetType(targetType);
			bean.setValidatorType(validatorType);
			beans.add(bean);
			if (isSelected) selectedCount++;
		}
		// The section is switched on when at least one plugin is selected, and marked present when
		// any bean was built.
		questionForm.setIsPluginValidatorsOn(selectedCount > 0);
		questionForm.setValidatorPlugins(beans);
		questionForm.setIsPluginValidatorsPresent(beans.size() > 0);
	}

	private void populateDropdownList(QuestionForm questionForm, User2 user,
	        String language) {
		ResourceManager manager = ResourceManager.getInstance();
		// The list is sorted on key 0. When it is null or empty, a "no items" label is shown and
		// the form's previous dropdown list is left in place.
		ArrayList dropdowns = manager.getDropdownList(user, 1);
		Utilities.sortList(dropdowns, 0);
		if (dropdowns == null || dropdowns.size() == 0) {
			questionForm.setDropdownListLabel(Util.getEncodedMessage("global.noItemsInList",
					language));
		} else {
			questionForm.setDropdownListLabel("");
			questionForm.setDropdownList(dropdowns);
		}
	}
}
