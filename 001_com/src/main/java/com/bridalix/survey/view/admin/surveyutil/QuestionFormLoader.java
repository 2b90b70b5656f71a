/*
 * Fills a QuestionForm for the question editor from three sources: fixed defaults, a stored
 * Question, and posted request parameters. applyDefaults resets the form to a new-question state.
 * loadQuestion calls it first, copies the common fields, and then hands off to one private loader
 * per question type: 1 rating, 2 numeric, 3 multiple, 4 matrix, 5 dropdown. loadFormState adds
 * survey context, the validator plugin list, the dropdown list and the default validation
 * messages. prepareFormFromRequest rebuilds the options from posted parameters. The matrix helpers
 * share the form's display window fields, so both windows are set before any cells are built.
 */
package com.bridalix.survey.view.admin.surveyutil;

import errors.SurveyException;

import strings.StringTable;

import com.bridalix.survey.business.ValidatorMultiple;
import com.bridalix.survey.business.Dropdown;
import com.bridalix.survey.business.QuestionDropdown;
import com.bridalix.survey.business.QuestionRating;
import com.bridalix.survey.business.QuestionMatrix;
import com.bridalix.survey.business.QuestionMultiple;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.QuestionMultipleOption;
import com.bridalix.survey.business.Validator;
import com.bridalix.survey.business.ResourceManager;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.QuestionNumeric;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.business.ValidatorPlugin;
import com.bridalix.survey.plugin.PluginRegistry;
import com.bridalix.survey.plugin.interfaces.IPluginValidator;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.admin.TableListGenerator;
import com.bridalix.survey.view.admin.ActionUtil;
import com.bridalix.survey.view.util.Util;

import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

public class QuestionFormLoader  {
	/**
	 * Computed once when the class loads. normalizeQuestionText uses both encoded markers as
	 * regular expression patterns in replaceAll and swaps them back to their raw string table
	 * values.
	 */
	private static final String encodedFirstMarker = Util.htmlEncode(StringTable.get(376058));
	private static final String encodedSecondMarker = Util.htmlEncode(StringTable.get(375939));
	/**
	 * Filled lazily by classForName on the first loadValidatorPlugins call and reused after that.
	 */
	static Class iPluginValidatorClass;

	public QuestionFormLoader() {
	}

	/**
	 * Every message goes through Util.getEncodedMessage in the given language, and rating is the
	 * preselected type, so a fresh form opens as a five-level rating question.
	 */
	public void applyDefaults(QuestionForm questionForm, String language) {
		questionForm.setQuestionText(Util.getEncodedMessage(StringTable.get(415195), language));
		questionForm.setIsDefaultQuestionText(true);	
		questionForm.setIsRating(true);
		questionForm.setIsAdvancedOn(false);
		questionForm.setQuestionLayout(StringTable.get(415186));
		questionForm.setCustomId("");
		questionForm.setTextAfter("");
		questionForm.setTextBefore("");
		questionForm.setFreeTextLabel("");
		questionForm.setFreeTextMaxLength(StringTable.get(280268));
		questionForm.setIsFreeTextOn(false);
		questionForm.setFreeTextRows(StringTable.get(149821));
    questionForm.setFreeTextColumns(StringTable.get(414926));

		questionForm.setRatingLevel(5);
		questionForm.setRatingMaxText(Util.getEncodedMessage(StringTable.get(415216), language));
		questionForm.setRatingMinText(Util.getEncodedMessage(StringTable.get(415239), language));
		questionForm.setRatingNALabel(Util.getEncodedMessage(StringTable.get(415262), language));
		questionForm.setRatingReqErrMsg(Util.getEncodedMessage(StringTable.get(414929), language));
		questionForm.setRatingReq(false);

		questionForm.setNumType(1);
    questionForm.setNumFieldSize(StringTable.get(149821));
    questionForm.setNumPrefix("");
    questionForm.setNumPostfix("");
    questionForm.setNumReq(false);

    questionForm.setNumMinOn(false);
		questionForm.setNumMaxOn(false);
		questionForm.setNumMin("");
		questionForm.setNumMax("");
		questionForm.setNumError(Util.getEncodedMessage(StringTable.get(413278), language));
		questionForm.setNumReqError(Util.getEncodedMessage(StringTable.get(413322), language));
		questionForm.setNumMinError(Util.getEncodedMessage(StringTable.get(413365), language));
		questionForm.setNumMaxError(Util.getEncodedMessage(StringTable.get(413401), language));

		// Five empty option beans make the editor show five blank rows, and multOptCount is kept
		// equal to the list size.
		int optionCount = 5;
		questionForm.setMultOptCount(optionCount);
		questionForm.setMultColCount(1);
		questionForm.setMultMin(0L);
		questionForm.setMultMinError(Util.getEncodedMessage(StringTable.get(414957), language));
		questionForm.setMultMax(0L);
		questionForm.setMultMaxError(Util.getEncodedMessage(
						StringTable.get(415000), language));
		questionForm.setMultColCount(1);

		ArrayList options = new ArrayList(optionCount);
		for	(int i = 0; i < optionCount; i++) {
			QuestionMultOptionBean option = new QuestionMultOptionBean();
			options.add(option);
		}
		questionForm.setMultOptions(options);

		questionForm.setMultOptCount(optionCount);

		questionForm.setDropdownItems("");
		questionForm.setDropdownLabel("");
		questionForm.setDropdownSaveName("");
		questionForm.setDropdownMin(0);
		questionForm.setDropdownMinError(Util.getEncodedMessage(StringTable.get(415043), language));
		questionForm.setDropdownMax(0);
		questionForm.setDropdownMaxError(Util.getEncodedMessage(StringTable.get(415086), language));

		questionForm.setMatrixExists(false);
		// The matrix counts start at 5 by 5 while matrixExists stays false, so nothing treats them
		// as stored data yet.
		int initSize = 5;
		questionForm.setMatrixColCount(initSize);
		questionForm.setMatrixRowCount(initSize);
		questionForm.setMatrixNewColCount(StringTable.get(149825));
		questionForm.setMatrixNewRowCount(StringTable.get(149825));
	}

	// Load form state for the current question. The 'isPosted' flag tells whether the
	// validator plugin values are taken from the posted request or from the stored question.
	public void loadFormState(HttpServletRequest request, QuestionForm form, User2 user,
			SurveyProxy survey, boolean isPosted) throws Exception {
		// Copies the survey context first, because the later steps read question data through the
		// same survey and the form's question number.
		form.setFolderId(survey.getSurveyGroupId());
		form.setSurveyId(survey.getSurveyId());
		form.setQuestionCount(survey.getQuestionCount());
		form.setPipingEnabled(Util.isPipingEnabled(survey));

		int currentQuestionNo = form.getQuestionNo();
		// Only question numbers above 1 have a predecessor, so the form's numbering starts at 1.
		boolean prevQuestionExists = (currentQuestionNo > 1);
		form.setPrevQuestionExists(prevQuestionExists);

		// Runs before the defaults step; it reads the plugin list from either the request or the
		// stored question depending on isPosted.
		loadValidatorPlugins(request, form, survey, isPosted);

    String language = user.getPreferences().getLanguage();
		loadDropdownList(form, user, language);
		// Must run after the form fields are populated; it only refills messages and bounds that
		// are off or empty, and keeps user-entered values.
		applyValidationDefaults(form, language);

    // The matrix load is skipped when the form is already flagged as matrix, as loadQuestion's
    // case 4 leaves it, so the cells are not rebuilt twice. loadMatrixQuestion casts the question
    // to QuestionMatrix.
    Question question = survey.getQuestionAt(currentQuestionNo);
    // Type 4 is the matrix question type
    if (question.getQuestionType() == 4 && !form.getIsMatrix())
  		loadMatrixQuestion(form, question, language, false);
	}
	
	/**
	 * Splices multInsertOptCount empty beans into the existing list at multInsertIndex. Example: 5
	 * options, insert 2 at index 1 gives 7, and the old options at indices 1 to 4 move to 3 to 6.
	 * The index must lie between 0 and the list size, or addAll throws IndexOutOfBoundsException.
	 * The new count assumes multOptCount matched the list size.
	 */
	public void insertMultOptions(QuestionForm qf) {
  	int multOptCount = qf.getMultOptCount();
  	int multInsertOptCount = qf.getMultInsertOptCount();
		ArrayList insertOptions = new ArrayList(multInsertOptCount);
		for (int i = 0; i < multInsertOptCount; i++) {
			QuestionMultOptionBean option = new QuestionMultOptionBean();
			insertOptions.add(option);
		}
		ArrayList mo = qf.getMultOptions();
		mo.addAll(qf.getMultInsertIndex(), insertOptions);
		qf.setMultOptions(mo);
		qf.setMultOptCount(multOptCount + multInsertOptCount);
	}

	// Load a question into the Form object:
	public void loadQuestion(QuestionForm form, Question question, String language)
			throws CloneNotSupportedException {
		// Defaults come first, so fields that the type branch never touches keep new-question
		// values; a numeric question, for example, still carries the rating defaults.
		applyDefaults(form, language);

		form.setQuestionText(Util.getEncodedString(question.getQuestionText()));
		form.setIsDefaultQuestionText(false);

    question.refreshTempLists();

		form.setIsFreeTextOn(question.isFreeTextOn());
		form.setFreeTextRows(""+question.getFreeTextRows());
		form.setFreeTextColumns(""+question.getFreeTextColumns());		
		form.setFreeTextLabel(Util.getEncodedString(question.getFreeTextLabel()));
		form.setFreeTextMaxLength(""+question.getFreeTextMaxLength());
		// Only upload type 1 turns the upload flag on; any other value leaves it off.
		form.setIsFreeTextUploadOn(question.getUploadType() == 1);
		form.setQuestionLayout(Util.getEncodedString(question.getQuestionLayout()));
		form.setIsAnswerRotationOn(question.getAnswerRotation());
		form.setCustomId(Util.getEncodedString(question.getCustomId()));
		// The advanced panel opens when any advanced setting differs from its default. Example: a
		// question whose only non-default value is a non-empty textBefore gives advOn true. The
		// layout test compares against the same string table entry that applyDefaults sets as the
		// default layout.
		boolean advOn = false;
		advOn = advOn || question.getAnswerRotation();
		advOn = advOn || !Utilities.isNullOrEmpty(question.getCustomId());
		advOn = advOn || !Utilities.isNullOrEmpty(question.getTextBefore());
		advOn = advOn || !Utilities.isNullOrEmpty(question.getTextAfter());
		advOn = advOn || !StringTable.get(415186).equals(question.getQuestionLayout());
		form.setIsAdvancedOn(advOn);
		form.setTextBefore(Util.getEncodedString(question.getTextBefore()));
		form.setTextAfter(Util.getEncodedString(question.getTextAfter()));

		// All type flags are cleared before the switch, so at most one is true afterwards; unknown
		// types set only isNoType.
		form.setIsRating(false);
		form.setIsDropdown(false);
		form.setIsMatrix(false);
		form.setIsMultiple(false);
		form.setIsNumeric(false);
		form.setIsNoType(false);

		form.setBranchExists(question.getBranchCount() > 0);
		switch (question.getQuestionType()) {
			case 1:
				form.setIsRating(true);
				loadRatingQuestion(form, question, language);
				break;
			case 2:
				form.setIsNumeric(true);
				loadNumericQuestion(form, question, language);
				break;
			case 3:
				form.setIsMultiple(true);
				loadMultipleQuestion(form, question, language);
				break;
			case 4:
				form.setIsMatrix(true);
				loadMatrixQuestion(form, question, language, false);
				break;
			case 5:
				form.setIsDropdown(true);
				loadDropdownQuestion(form, question, language);
				break;
			default:
				form.setIsNoType(true);
				break;
		}
	}

	// Prepare the form from the posted request values:
	public void prepareFormFromRequest(HttpServletRequest request, QuestionForm form) {
		// Normalizes the question text first, then rebuilds the option list from the request,
		// replacing the form's previous option list.
		normalizeQuestionText(form);
    loadMultOptionsFromRequest(request, form);

    // Clear the free text maximum length when its parameter was not posted:
    String freeTextParam = request.getParameter(StringTable.get(414813));
		if (freeTextParam == null) {
			form.setFreeTextMaxLength("");
		}
  }

	// Loads a selected dropdown into the form:
	public boolean loadDropdown(QuestionForm form, User2 user) {
		try {
			// Returns false for a non-positive id, for a dropdown that cannot be found, and for
			// any exception. A failure part way through leaves the fields already copied in place,
			// and the caller cannot tell these cases apart.
			long selectedDropdownId = form.getDropdownId();
			if (selectedDropdownId <= 0) return false;

			ResourceManager service = ResourceManager.getInstance();
			Dropdown dropdown = service.getDropdown(user, selectedDropdownId);
			if (dropdown == null) return false;

			form.setDropdownSize(dropdown.getDropdownSize());
			form.setDropdownMultipleOn(dropdown.getMultipleOn());
			form.setDropdownSortOn(dropdown.getSortOn());
			form.setDropdownItemCount(dropdown.getItems().size());
			form.setDropdownLabel(Util.getEncodedString(dropdown.getDropdownLabel()));
			form.setDropdownItems(Util.getEncodedString(dropdown.getItemsAsText(
					SystemGlobals.getFieldSeparator())));
		} catch (Exception e) {
			return false;
		}
		
		return true;
	}

	public void loadMatrixQuestion(QuestionForm form, Question question, String language,
			boolean isPosted) {
		// The cast throws ClassCastException if the question is not a QuestionMatrix.
		QuestionMatrix mq = (QuestionMatrix)question;

		form.setMatrixExists(true);  // matrix exists in the question data
		form.setMatrixRowCount(mq.getRowCount());
		form.setMatrixColCount(mq.getColumnCount());

		// On a posted form the user's requested new row and column counts are kept, not reset to
		// the stored size.
		if (!isPosted) {
			form.setMatrixNewRowCount("" + mq.getRowCount());
			form.setMatrixNewColCount("" + mq.getColumnCount());
		}
		
		// The row and column counts must be set before this call, because the cell builder works
		// from the question itself and then writes the display window fields.
		QuestionMatrixCellBean[][] matrixCells = buildMatrixCells(form, mq, language);
		form.setMatrixCells(matrixCells);

		form.setMatrixGroups(TableListGenerator.getMatrixGroups(mq, language));
	}
	
	// Replace the HTML-encoded markers in the question text with their raw form.
	private void normalizeQuestionText(QuestionForm form) {
		String questionText = form.getQuestionText();
		// Avoid accessing regular expression code if not necessary:
		if (Utilities.isNullOrEmpty(questionText)) return;
    // Runs only on non-empty text, and each marker's encoded form is treated as a regex pattern.
    questionText = questionText.replaceAll(encodedFirstMarker, StringTable.get(376058));
		questionText = questionText.replaceAll(encodedSecondMarker, StringTable.get(375939));
		form.setQuestionText(questionText);
	}

	private void loadMultOptionsFromRequest(HttpServletRequest request, QuestionForm form) {
	  int multOptCount = form.getMultOptCount();
  	int multInsertOptCount = form.getMultInsertOptCount();
		// Reads exactly multOptCount options, from parameters named by a string table prefix plus
		// the index 0, 1, 2 and so on. The capacity also covers multInsertOptCount, but no
		// inserted beans are added here; insertMultOptions does that.
		ArrayList multOptions = new ArrayList(multOptCount + multInsertOptCount);
    for (int i = 0; i < multOptCount; i++) {
			QuestionMultOptionBean option = new QuestionMultOptionBean();
			String optionText = request.getParameter(StringTable.get(415129) + i);
			option.setLabel(optionText);

			// Both the raw label and its encoded form are kept; a missing parameter gives a null
			// raw label.
			option.setLabelHTMLEncoded(Util.getEncodedString(optionText));
			// Layout and image layout are parsed with 0 passed as the fallback for a missing or
			// unparsable value, and the image URL falls back to an empty string.
			option.setLayout(Utilities.parseInt(request.getParameter(StringTable.get(415137) + i), 0));
			String imageUrl = Util.getRequestStringValue(request,
				StringTable.get(415151) + i, "");
			option.setImageUrl(imageUrl);
			option.setImageLayout(Utilities.parseInt(request.getParameter(StringTable.get(415167) + i), 0));
			multOptions.add(option);
		}

		form.setMultOptions(multOptions);
	}

	private void applyValidationDefaults(QuestionForm form, String language) {
		// When free text is off, its label and sizes return to the defaults, so text posted while
		// it was off is discarded.
		if (!form.getIsFreeTextOn()) {
			form.setFreeTextLabel("");
			form.setFreeTextMaxLength(StringTable.get(280268));
			form.setFreeTextRows(StringTable.get(149821));
	    form.setFreeTextColumns(StringTable.get(414926));
		}

		// The required message is reset whenever the requirement is off or the message is empty,
		// so switching it on later shows the default text.
		if (!form.getRatingReq() || Utilities.isNullOrEmpty(form.getRatingReqErrMsg()))
			form.setRatingReqErrMsg(Util.getEncodedMessage(StringTable.get(414929), language));

		if (!form.getNumReq() || Utilities.isNullOrEmpty(form.getNumReqError()))
			form.setNumReqError(Util.getEncodedMessage(StringTable.get(413322), language));

		// With the minimum off, only an empty error message and a null bound are filled in; a
		// bound the user typed survives.
		if (!form.getNumMinOn()) {
			if (Utilities.isNullOrEmpty(form.getNumMinError()))
				form.setNumMinError(Util.getEncodedMessage(StringTable.get(413365), language));
			if (form.getNumMin() == null)
				form.setNumMin("");
		}
		if (!form.getNumMaxOn()) {
			if (Utilities.isNullOrEmpty(form.getNumMaxError()))
				form.setNumMaxError(Util.getEncodedMessage(StringTable.get(413401), language));
			if (form.getNumMax() == null)
				form.setNumMax("");
		}

		// A multiple min or max of 0 counts as unset and gets the default message; the same holds
		// for the dropdown limits below.
		if (form.getMultMin() == 0 || Utilities.isNullOrEmpty(form.getMultMinError()))
			form.setMultMinError(Util.getEncodedMessage(
					StringTable.get(414957), language));

		if (form.getMultMax() == 0 || Utilities.isNullOrEmpty(form.getMultMaxError()))
			form.setMultMaxError(Util.getEncodedMessage(StringTable.get(415000), language));

		if (form.getDropdownMin() == 0 || Utilities.isNullOrEmpty(form.getDropdownMinError()))
			form.setDropdownMinError(Util.getEncodedMessage(StringTable.get(415043), language));
		if (form.getDropdownMax() == 0 || Utilities.isNullOrEmpty(form.getDropdownMaxError()))
			form.setDropdownMaxError(Util.getEncodedMessage(StringTable.get(415086), language));
	}

	/**
	 * Rating data is read from the QuestionRating: max text, min text, rating level and the N/A
	 * label. A validator found for (4, 1)
	 * marks the rating as required.
	 */
	private void loadRatingQuestion(QuestionForm form, Question question, String language) {
		// Cast to QuestionRating; a question of another class throws ClassCastException.
		QuestionRating equestion = (QuestionRating)question;
		form.setRatingMaxText(Util.getEncodedString(equestion.getMaxText()));
		form.setRatingMinText(Util.getEncodedString(equestion.getMinText()));
		form.setRatingLevel(equestion.getRatingLevel());
		
		// Load the n/a label from the default answer field:
		form.setRatingNALabel(Util.getEncodedString(equestion.getNALabel()));

		Validator qval = equestion.getValidatorByTypes(4, 1);
		if (qval != null) {
			form.setRatingReq(true);
			form.setRatingReqErrMsg(Util.getEncodedString(qval.getErrorMessage()));
		}
	}

	private void loadNumericQuestion(QuestionForm form, Question question, String language) {
		// The validators are looked up by (1, code): 13 fills the minimum fields, 9 the maximum, 5
		// the required flag, and 1 only the general error message. Any validator that is absent
		// leaves the defaults from applyDefaults.
		QuestionNumeric tquestion = (QuestionNumeric)question;

		int numType = tquestion.getNumericType();
		form.setNumType(numType);
		form.setNumPrefix(Util.getEncodedString(tquestion.getPrefixLabel()));
		form.setNumPostfix(Util.getEncodedString(tquestion.getPostfixLabel()));
		form.setNumFieldSize(""+tquestion.getFieldSize());

		Validator qval = null;

		qval = tquestion.getValidatorByTypes(1, 13);
		if (qval != null) {
			form.setNumMinOn(true);
			form.setNumMinError(Util.getEncodedString(qval.getErrorMessage()));
			// Numeric type 1 reads both bounds from getLongValue1. Every other type reads them
			// from getDoubleValue1.
			if (numType == 1) {
				form.setNumMin(""+qval.getLongValue1());
			} else {
				form.setNumMin(""+qval.getDoubleValue1());
			}
		}
		qval = tquestion.getValidatorByTypes(1, 9);
		if (qval != null) {
			form.setNumMaxOn(true);
			form.setNumMaxError(Util.getEncodedString(qval.getErrorMessage()));
			if (numType == 1) {
				form.setNumMax(""+qval.getLongValue1());
			} else {
				form.setNumMax(""+qval.getDoubleValue1());
			}
		}

		qval = tquestion.getValidatorByTypes(1, 5);
		if (qval != null) {
			form.setNumReq(true);
			form.setNumReqError(Util.getEncodedString(qval.getErrorMessage()));
		}
		
		// Only the message is copied, because the general numeric error has no on flag in the
		// form.
		qval = tquestion.getValidatorByTypes(1, 1);
		if (qval != null) {
			form.setNumError(Util.getEncodedString(qval.getErrorMessage()));
		}
	}

	private void loadMultipleQuestion(QuestionForm form, Question question, String language) {		
		QuestionMultiple oquestion = (QuestionMultiple)question;

		form.setMultOn(oquestion.getMultipleOn());
		form.setMultColCount(oquestion.getColumnCount());

		// Show at least five options:
		int dbOptionCount = oquestion.getOptionCount();
		int formOptionCount = dbOptionCount;
		// Only the last stored option can be the "other" option. Example: 3 stored options give 5
		// form rows, rows 3 and 4 empty, and dbOtherIndex 2. With 0 stored options the index is -1
		// and never matches.
		int dbOtherIndex = dbOptionCount -1;
		
		if (dbOptionCount < 5) {
			formOptionCount = 5;
		}

		ArrayList options = new ArrayList(formOptionCount);
    boolean multImagesOn = false;
    for (int i = 0; i < formOptionCount; i++) {
			QuestionMultOptionBean option = new QuestionMultOptionBean();
			if (i < dbOptionCount) {
				QuestionMultipleOption dbOption = oquestion.getOption(i);
				option.setLayout(dbOption.getLayout());
				option.setImageUrl(dbOption.getImage());
				// The images flag turns on as soon as any stored option has a non-empty image.
				if (!Utilities.isNullOrEmpty(dbOption.getImage())) multImagesOn = true;
				
				option.setImageLayout(dbOption.getImageLayout());

				String optionText = dbOption.getText();
				// The last option counts as "other" only when it has a field and non-null text;
				// its label is then passed through formatOtherLabel and the other flag is set.
				if (i == dbOtherIndex && dbOption.getHasField() && optionText != null) {
					optionText = Utilities.formatOtherLabel(optionText);
					form.setMultOtherOn(true);
				}
				// Only the encoded label is set here; the raw label stays unset for loaded
				// options.
				option.setLabelHTMLEncoded(Util.getEncodedString(optionText));
			}
			options.add(option);
		}
		form.setMultOptions(options);
		form.setMultOptCount(formOptionCount);
		form.setMultImagesOn(multImagesOn);

		ValidatorMultiple qval;
		// The validator is cast to ValidatorMultiple, so any other validator type at this key
		// throws ClassCastException.
		qval = (ValidatorMultiple)oquestion.getValidatorByTypes(3, 2);
		if (qval != null) {
			// The minimum and maximum come from getLongValue1 of the (3, 2) and (3, 3) validators,
			// with their error messages.
			form.setMultMin(qval.getLongValue1());
			form.setMultMinError(Util.getEncodedString(qval.getErrorMessage()));
		}
		qval = (ValidatorMultiple)oquestion.getValidatorByTypes(3, 3);
		if (qval != null) {
			form.setMultMax(qval.getLongValue1());
			form.setMultMaxError(Util.getEncodedString(qval.getErrorMessage()));
		}
	}

	private void loadDropdownQuestion(QuestionForm form, Question question, String language) {
		QuestionDropdown dquestion = (QuestionDropdown)question;
		// The dropdown is read without a null check, so a question without one throws
		// NullPointerException.
		Dropdown dropdown = dquestion.getDropdown();
		form.setDropdownSize(dropdown.getDropdownSize());
		form.setDropdownMultipleOn(dropdown.getMultipleOn());
		form.setDropdownSortOn(dropdown.getSortOn());
		form.setDropdownLabel(Util.getEncodedString(dropdown.getDropdownLabel()));
		form.setDropdownId(dropdown.getDropdownId());
		form.setDropdownItemCount(dropdown.getItems().size());
		form.setDropdownItems(Util.getEncodedString(
			dropdown.getItemsAsText(SystemGlobals.getFieldSeparator())));

		Validator qval;
		qval = dquestion.getValidatorByTypes(7, 2);
		if (qval != null) {
			// The long bound is cast to int, so values outside the int range wrap.
			form.setDropdownMin((int) qval.getLongValue1());
			form.setDropdownMinError(Util.getEncodedString(qval.getErrorMessage()));
		}
		qval = dquestion.getValidatorByTypes(7, 3);
		if (qval != null) {
			form.setDropdownMax((int) qval.getLongValue1());
			form.setDropdownMaxError(Util.getEncodedString(qval.getErrorMessage()));
		}
	}

	private QuestionMatrixCellBean[][] buildMatrixCells(QuestionForm form, QuestionMatrix mq,
			String language) {
		// Keep the matrix display window inside the bounds of the matrix and set the
		// matrix arrows and map zoom:
		applyColumnWindow(form, mq);
		applyRowWindow(form, mq);
		updateMatrixMapZoom(form, mq);

  	// These counts are read only after both window methods have written them.
  	int colCount = form.getMatrixDisplayColCount();
  	int rowCount = form.getMatrixDisplayRowCount();
		QuestionMatrixCellBean[][] matrixCells = ActionUtil.buildMatrixCellBeans(mq,
				form.getMatrixDisplayColStart(), form.getMatrixDisplayRowStart(),
				colCount, rowCount, language);
  
		return matrixCells;
	}

	private void updateMatrixMapZoom(QuestionForm form, QuestionMatrix mq) {
		// Runs after the window methods, because they switch the map on for large matrices.
		if (form.getMatrixMapOn() == false) return;

		// The zoom is the largest matrix dimension divided by 30, rounded up:
		int width = mq.getColumnCount();
		int height = mq.getRowCount();
		int maxSize = width > height ? width : height;
		// Example: 45 columns by 10 rows gives (45 + 29) / 30 = 2; exactly 30 gives 1.
		int zoom = (maxSize + 29) / 30;
		form.setMatrixMapZoom(zoom);
	}

	private void applyColumnWindow(QuestionForm form, QuestionMatrix mq) {
		int width = mq.getColumnCount();
		// Up to 18 columns are all shown with no arrows, and the map flag is left untouched.
		if (width <= 18) {
			form.setMatrixDisplayColStart(0);
			form.setMatrixDisplayColCount(width);
			form.setMatrixArrowRight(false);
			form.setMatrixArrowLeft(false);
			return;
		}

		int colStart = form.getMatrixDisplayColStart();
		int colCount;

		// The start is clamped into the range 0 to width minus 15. Example: width 40 with start 30
		// gives diff 10, which is below 15, so the start becomes 25 and the window shows columns
		// 25 to 39, with the left arrow on and the right arrow off.
		colStart = colStart < 0 ? 0 : colStart;
		int diff = width - colStart;
		if (diff < 15) {
			colStart = width - 15;
		}
		colCount = 15;

		form.setMatrixDisplayColStart(colStart);
		form.setMatrixDisplayColCount(colCount);

		boolean moveLeft = colStart > 0;
		boolean moveRight = colStart + colCount < width;
		form.setMatrixArrowLeft(moveLeft);
		form.setMatrixArrowRight(moveRight);

		// The map is switched on once the matrix is too wide to show whole; nothing here turns it
		// off.
		form.setMatrixMapOn(true);
	}

	private void applyRowWindow(QuestionForm form, QuestionMatrix mq) {
		int height = mq.getRowCount();
		// Up to 20 rows are all shown. Larger matrices get a 20-row window. Example: height 50
		// with start -3 clamps the start to 0, with the down arrow on and the up arrow off.
		if (height <= 20) {
			form.setMatrixDisplayRowStart(0);
			form.setMatrixDisplayRowCount(height);
			form.setMatrixArrowUp(false);
			form.setMatrixArrowDown(false);
			return;
		}
		
		int rowStart = form.getMatrixDisplayRowStart();
		int rowCount;
		
		rowStart = rowStart < 0 ? 0 : rowStart;
		int diff = height - rowStart;
		if (diff < 20) {
			rowStart = height - 20;
		}
		rowCount = 20;

		form.setMatrixDisplayRowStart(rowStart);
		form.setMatrixDisplayRowCount(rowCount);
		
		boolean moveUp = rowStart > 0;
		boolean moveDown = rowStart + rowCount < height;
		form.setMatrixArrowUp(moveUp);
		form.setMatrixArrowDown(moveDown);

		form.setMatrixMapOn(true);
	}

	private void loadValidatorPlugins(HttpServletRequest request, QuestionForm form,
          SurveyProxy survey, boolean isPosted) throws SurveyException {
		int questionNo = form.getQuestionNo();
		// The same form question number drives loadFormState, so both look at the same question.
		Question question = survey.getQuestionAt(questionNo);

		// First get a list of available validators:
		ArrayList validators = null;
		// Plugins are looked up by the name of the validator interface class, which is loaded once
		// and cached in iPluginValidatorClass.
		validators = PluginRegistry.getPluginsFor(iPluginValidatorClass == null ? (iPluginValidatorClass = classForName(StringTable.get(414851))).getName() : iPluginValidatorClass.getName());

		ArrayList supportedValidators = new ArrayList();
		int enabledCount = 0;
		for (int idx = 0; idx < validators.size(); idx++) {
			IPluginValidator validator = (IPluginValidator)validators.get(idx);

			// Each plugin that passes canValidate(1) gets one bean; the others are left out of the
			// list entirely.
			if (!validator.canValidate(1)) continue;			
			
			String validatorClassName = validator.getClass().getName();
			String resourceFilePrefix = Utilities.getPluginId(validatorClassName);
			
			boolean isEnabled = false;
			HashMap params = null;
			// The defaults of target 8 and type 1 apply unless a stored validator plugin supplies
			// its own codes.
			int targetType = 8;
			int validationType = 1;

			if (isPosted) {
				// When the form is posted, find values from parameters:
				String[] checkedPlugins = request.getParameterValues(StringTable.get(414910));
				isEnabled = Util.isPresent(checkedPlugins, validatorClassName);

				params = ActionUtil.getRequestParamsWithPrefix(request, resourceFilePrefix);
			} else {
				// Otherwise, take the values from the question's validator plugin:
        ValidatorPlugin validatorPlugin =
            ActionUtil.findValidatorPlugin(question, validatorClassName);
				// An unconfigured plugin gets an empty map, so getSimpleHTML always receives a
				// non-null map on this path.
				if (validatorPlugin != null) {
					isEnabled = true;
					params = validatorPlugin.getAttributes();
					targetType = validatorPlugin.getTargetType();
					validationType = validatorPlugin.getValidatorType();
				} else
					params = new HashMap();
			}

			String labelKey = Utilities.getPluginMessage(validatorClassName, StringTable.get(404268));
			PluginExtendedBean pluginBean = new PluginExtendedBean(validatorClassName, labelKey, isEnabled);
			// Only the simple HTML is rendered, from the chosen parameters; advancedHTML is never
			// set here.
			pluginBean.setSimpleHTML(validator.getSimpleHTML(params));
			pluginBean.setTargetType(targetType);
			pluginBean.setValidatorType(validationType);

			supportedValidators.add(pluginBean);

			if (isEnabled) enabledCount++;
		}

		// The "on" flag needs at least one enabled plugin, while the "present" flag needs only one
		// supported plugin.
		boolean isPluginValidatorsOn = enabledCount > 0;
		form.setIsPluginValidatorsOn(isPluginValidatorsOn);
		form.setValidatorPlugins(supportedValidators);
		form.setIsPluginValidatorsPresent(supportedValidators.size() > 0);		
	}

	private void loadDropdownList(QuestionForm form, User2 user, String language)
			throws Exception {
		ResourceManager service = ResourceManager.getInstance();
		// For a null or empty list only the message label is set, and the form's previous dropdown
		// list is left unchanged.
		ArrayList dropdownList = service.getDropdownList(user, 1);
		if (dropdownList == null || dropdownList.size() == 0) {
			form.setDropdownListLabel(Util.getEncodedMessage(StringTable.get(403989), language));
		} else {
			form.setDropdownListLabel("");
			form.setDropdownList(dropdownList);
		}
	}

	static Class classForName(String className) {
		try {
			// Rethrows the checked ClassNotFoundException as a NoClassDefFoundError with the
			// original as its cause, so callers do not have to declare it.
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
		}
	}

}
