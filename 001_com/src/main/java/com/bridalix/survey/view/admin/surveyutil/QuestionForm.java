/*
 * Holds the editing state of one survey question on an admin form. This includes the folder,
 * survey and question identifiers, a set of question-type flags, and separate groups of settings
 * for free-text, rating, numeric, multiple-choice, dropdown and matrix answers. It adds no
 * behaviour to AdminActionForm beyond storing values: every method is a plain getter or setter
 * that reads or writes one field with no check, conversion or copy. Nothing here keeps the type
 * flags consistent with each other, or the counts consistent with the lists and arrays they
 * describe; that is left to the code that fills and reads the form. Unset fields keep Java
 * defaults: false, zero or null.
 */
package com.bridalix.survey.view.admin.surveyutil;

import com.bridalix.survey.view.admin.AdminActionForm;
import com.bridalix.survey.view.util.TableBean;

import java.util.ArrayList;

public class QuestionForm extends AdminActionForm {

	/**
	 * Starting values for a new question. These are ints, but the matching properties
	 * freeTextMaxLength, freeTextRows, freeTextColumns and numFieldSize are Strings, so a default
	 * must be turned into text (255 becomes "255") before it is passed to those setters.
	 */
	public static final int DEFAULT_FREE_TEXT_MAX_LENGTH = 255;
	public static final int DEFAULT_FREE_TEXT_ROWS = 3;
	public static final int DEFAULT_FREE_TEXT_COLUMNS = 50;
	public static final int DEFAULT_NUMERIC_FIELD_SIZE = 3;
	public static final int DEFAULT_MULT_MIN_OPTION_COUNT = 5;
	/**
	 * The matrix defaults are ints as well, while the matrixNewColCount and matrixNewRowCount
	 * properties hold text, so 5 would be stored there as "5".
	 */
	public static final int DEFAULT_MATRIX_COL_COUNT = 5;
	public static final int DEFAULT_MATRIX_ROW_COUNT = 5;

	/**
	 * Two layout values. questionLayout is a free String, so nothing in this class limits it to
	 * these two.
	 */
	public final static String LAYOUT_VERTICAL = "vertical";
	public final static String LAYOUT_HORIZONTAL = "horizontal";

	/**
	 * Names of individual input fields. Most equal a property name of this form, for example
	 * "numMax" for getNumMax/setNumMax, or "matrixNewColCount" for the matrix size being entered.
	 */
	public static final String FIELD_QUESTION_TEXT = "questionText";
	public static final String FIELD_FREE_TEXT_MAX_LENGTH = "freeTextMaxLength";
	public static final String FIELD_FREE_TEXT_ROWS = "freeTextRows";
	public static final String FIELD_FREE_TEXT_COLUMNS = "freeTextColumns";
	public static final String FIELD_RATING_REQ_ERROR_MSG = "ratingRequiredErrMsg";
	public static final String FIELD_NUMERIC_FIELD_SIZE = "numFieldSize";
	public static final String FIELD_NUMERIC_REQ_ERROR_MSG = "numReqError";
	public static final String FIELD_NUMERIC_MAX = "numMax";
	public static final String FIELD_NUMERIC_MAX_ERROR_MSG = "numMaxError";
	public static final String FIELD_NUMERIC_MIN = "numMin";
	public static final String FIELD_NUMERIC_MIN_ERROR_MSG = "numMinError";
	public static final String FIELD_NUMERIC_ERROR_MSG = "numError";
	public static final String FIELD_MULT_MIN_ERROR_MSG = "multMinError";
	public static final String FIELD_MULT_MAX_ERROR_MSG = "multMaxError";
	public static final String FIELD_MULT_MIN = "multMin";
	public static final String FIELD_MULT_MAX = "multMax";
	public static final String FIELD_DROPDOWN_ITEMS = "dropdownItems";
	public static final String FIELD_DROPDOWN_LABEL = "dropdownLabel";
	public static final String FIELD_DROPDOWN_MIN = "dropdownMin";
	public static final String FIELD_DROPDOWN_MIN_ERROR_MSG = "dropdownMinError";
	public static final String FIELD_DROPDOWN_MAX = "dropdownMax";
	public static final String FIELD_DROPDOWN_MAX_ERROR_MSG = "dropdownMaxError";
	public static final String FIELD_DROPDOWN_SAVE_NAME = "dropdownSaveName";
	public static final String FIELD_MATRIX_COL_COUNT = "matrixNewColCount";
	public static final String FIELD_MATRIX_ROW_COUNT = "matrixNewRowCount";
	
	/**
	 * folderId and surveyId are long while questionNo and questionCount are int. Nothing here ties
	 * questionNo to questionCount or to any range.
	 */
	private long folderId;
	private long surveyId;
	private int questionNo;
	private int questionCount;
	private boolean isDefaultQuestionText;
	private boolean isNewQuestion;
	/**
	 * A raw ArrayList with no element type, so readers must cast each element. The same holds for
	 * undefinedInTexts, multOptions and dropdownList.
	 */
	private ArrayList validatorPlugins;
	/**
	 * Two independent flags. Neither is derived from validatorPlugins, so both can be true while
	 * that list is null or empty.
	 */
	private boolean isPluginValidatorsOn;
	private boolean isPluginValidatorsPresent;
	private String popupCode;
	private String questionText;
	private String textAfter;
	private String textBefore;
	private ArrayList undefinedInTexts;
	private int sectionNo;
	private boolean isCopyToNextOn;
	/**
	 * Both target numbers are 0 until set. No value is reserved here to mean that no jump or move
	 * is wanted.
	 */
	private int jumpToQuestionNo;
	private int moveToQuestionNo;
	private boolean prevQuestionExists;
	private boolean isAdvancedOn;
	/**
	 * The question type is held as six separate booleans rather than one value. Setting one does
	 * not clear the others, so two can be true at once or all can be false.
	 */
	private boolean isRating;
	private boolean isMultiple;
	private boolean isNumeric;
	private boolean isDropdown;
	private boolean isMatrix;
	private boolean isNoType;
	private boolean branchExists;

	private String freeTextLabel;
	/**
	 * Free-text limits are held as text rather than int. Input that is not a number, such as
	 * "abc", can therefore be stored and shown back, and any parse to a number has to happen where
	 * the value is used.
	 */
	private String freeTextMaxLength;
	private boolean isFreeTextOn;
	private String freeTextRows;
	private String freeTextColumns;
	private boolean isFreeTextUploadOn;
	private String questionLayout;
	private String customId;

	private boolean isAnswerRotationOn;
	private String ratingMaxText;
	private String ratingMinText;
	private String ratingNALabel;
	/**
	 * ratingLevel is a plain int with no range check. It starts at 0.
	 */
	private int ratingLevel;
	private boolean ratingReq;
	private String ratingReqErrMsg;

	// numeric
	private int numType;
	private String numPostfix;
	private String numPrefix;
	private String numFieldSize;
	private boolean numReq;
	private String numReqError;
	/**
	 * Each numeric bound is three fields: an On flag, the bound as text, and its error message.
	 * They are stored independently, so a bound can hold text while its flag is false, and nothing
	 * compares numMin with numMax.
	 */
	private boolean numMaxOn;
	private String numMax;
	private String numMaxError;
	private boolean numMinOn;
	private String numMin;
	private String numMinError;
	private String numError;

	// multiple choice
	private int multOptCount;
	private int multColCount;
	private boolean multOn;
	private ArrayList multOptions;
	private boolean multImagesOn;
	private boolean multOtherOn;
	
	/**
	 * The selection limits are long, unlike the int dropdown limits. Nothing checks that multMin
	 * is at most multMax or that either is non-negative.
	 */
	private long multMin;
	private String multMinError;
	private long multMax;
	private String multMaxError;

	/**
	 * Insert position and number of options to insert are both plain ints, 0 until set. Nothing
	 * checks them against the size of multOptions.
	 */
	private int multInsertIndex;
	private int multInsertOptCount;

	//Dropdown
	private long dropdownId;
	private String dropdownItems;
	private int dropdownItemCount;
	private String dropdownLabel;
	/**
	 * The dropdown bounds are ints with no ordering check between dropdownMin and dropdownMax.
	 */
	private int dropdownMin;
	private String dropdownMinError;
	private int dropdownMax;
	private String dropdownMaxError;
	private int dropdownSize;
	private boolean dropdownMultipleOn;
	private boolean dropdownSortOn;
	private String dropdownSaveName;
	private ArrayList dropdownList;
	private String dropdownListLabel;
	
	//Matrix
	private boolean matrixExists;
	/**
	 * The stored column and row counts are not checked against the dimensions of matrixCells.
	 */
	private int matrixColCount;
	private int matrixRowCount;

	/**
	 * Sizes for a new matrix are kept as entered text. matrixNewType is an int whose values are
	 * not defined here.
	 */
	private String matrixNewColCount;
	private String matrixNewRowCount;
	private int matrixNewType;

	private TableBean matrixGroups;
	/**
	 * A two-dimensional array of cells. This class does not fix which index is the row and which
	 * is the column.
	 */
	private QuestionMatrixCellBean[][] matrixCells;

	/**
	 * A visible window given as a start and a count for each axis. Nothing clips it to the matrix
	 * size; for example, start 8 with count 5 on a 10-column matrix is accepted.
	 */
	private int matrixDisplayColStart;
	private int matrixDisplayRowStart;
	private int matrixDisplayColCount; 
	private int matrixDisplayRowCount;

	/**
	 * Four separate arrow flags, all false until set.
	 */
	private boolean matrixArrowUp;
	private boolean matrixArrowDown;
	private boolean matrixArrowLeft;
	private boolean matrixArrowRight;
	private boolean matrixMapOn;
	private int matrixMapZoom;
	private int matrixGroupId;
	private int matrixEditIndex;

	/**
	 * Two corner positions, each held as a column and a row. They are stored independently, so
	 * nothing requires the from values to be at most the to values or inside matrixCells.
	 */
	private int matrixCellFromCol;
	private int matrixCellFromRow;
	private int matrixCellToCol;
	private int matrixCellToRow;

	public long getSurveyId() {
		return surveyId;
	}

	public void setSurveyId(long surveyId) {
		this.surveyId = surveyId;
	}

	public long getFolderId() {
		return folderId;
	}

	public int getQuestionNo() {
		return questionNo;
	}

	public String getQuestionText() {
		return questionText;
	}

	public void setFolderId(long folderId) {
		this.folderId = folderId;
	}

	public void setQuestionNo(int questionNo) {
		this.questionNo = questionNo;
	}

	public void setQuestionText(String questionTitle) {
		this.questionText = questionTitle;
	}

	/**
	 * Getter and setter names starting with "Is" give JavaBeans property names such as
	 * "isDropdown", which match the field names. Renaming these accessors changes the property
	 * name callers see.
	 */
	public boolean getIsDropdown() {
		return isDropdown;
	}

	public boolean getIsMatrix() {
		return isMatrix;
	}

	public boolean getIsNoType() {
		return isNoType;
	}

	public boolean getIsRating() {
		return isRating;
	}

	public boolean getIsMultiple() {
		return isMultiple;
	}

	public boolean getIsNumeric() {
		return isNumeric;
	}

	public void setIsDropdown(boolean isDropdown) {
		this.isDropdown = isDropdown;
	}

	public void setIsMatrix(boolean isMatrix) {
		this.isMatrix = isMatrix;
	}

	public void setIsNoType(boolean isNoType) {
		this.isNoType = isNoType;
	}

	public void setIsRating(boolean isRating) {
		this.isRating = isRating;
	}

	public void setIsNumeric(boolean isNumeric) {
		this.isNumeric = isNumeric;
	}

	public void setIsMultiple(boolean isMultiple) {
		this.isMultiple = isMultiple;
	}

	public String getFreeTextColumns() {
		return freeTextColumns;
	}

	public String getFreeTextLabel() {
		return freeTextLabel;
	}

	public String getFreeTextMaxLength() {
		return freeTextMaxLength;
	}

	public String getFreeTextRows() {
		return freeTextRows;
	}

	public void setFreeTextColumns(String freeTextColumns) {
		this.freeTextColumns = freeTextColumns;
	}

	public void setFreeTextLabel(String freeTextLabel) {
		this.freeTextLabel = freeTextLabel;
	}

	public void setFreeTextMaxLength(String freeTextMaxLength) {
		this.freeTextMaxLength = freeTextMaxLength;
	}

	public void setFreeTextRows(String freeTextRows) {
		this.freeTextRows = freeTextRows;
	}

	public boolean getIsFreeTextOn() {
		return isFreeTextOn;
	}

	public void setIsFreeTextOn(boolean isFreeTextOn) {
		this.isFreeTextOn = isFreeTextOn;
	}

	public boolean getIsAnswerRotationOn() {
		return isAnswerRotationOn;
	}

	public String getCustomId() {
		return customId;
	}

	public String getQuestionLayout() {
		return questionLayout;
	}

	public void setIsAnswerRotationOn(boolean isRating) {
		this.isAnswerRotationOn = isRating;
	}

	public void setCustomId(String customId) {
		this.customId = customId;
	}

	public void setQuestionLayout(String rightRating) {
		this.questionLayout = rightRating;
	}

	public String getTextAfter() {
		return textAfter;
	}

	public String getTextBefore() {
		return textBefore;
	}

	public void setTextAfter(String resultTextAfterQuestion) {
		this.textAfter = resultTextAfterQuestion;
	}

	public void setTextBefore(String resultTextBeforeQuestion) {
		this.textBefore = resultTextBeforeQuestion;
	}

	public int getQuestionCount() {
		return questionCount;
	}

	public void setQuestionCount(int questionCount) {
		this.questionCount = questionCount;
	}

	public boolean getIsFreeTextUploadOn() {
		return isFreeTextUploadOn;
	}

	public void setIsFreeTextUploadOn(boolean isFreeTextUploadOn) {
		this.isFreeTextUploadOn = isFreeTextUploadOn;
	}

	public boolean getPrevQuestionExists() {
		return prevQuestionExists;
	}

	public void setPrevQuestionExists(boolean prevQuestionExists) {
		this.prevQuestionExists = prevQuestionExists;
	}

	public int getSectionNo() {
		return sectionNo;
	}

	public void setSectionNo(int questionSection) {
		this.sectionNo = questionSection;
	}

	public boolean getIsCopyToNextOn() {
		return isCopyToNextOn;
	}

	public int getJumpToQuestionNo() {
		return jumpToQuestionNo;
	}

	public int getMoveToQuestionNo() {
		return moveToQuestionNo;
	}

	public void setIsCopyToNextOn(boolean isCopyToNextOn) {
		this.isCopyToNextOn = isCopyToNextOn;
	}

	public void setJumpToQuestionNo(int jumpToQuestionNo) {
		this.jumpToQuestionNo = jumpToQuestionNo;
	}

	public void setMoveToQuestionNo(int verticalLineAfter) {
		this.moveToQuestionNo = verticalLineAfter;
	}

	/**
	 * Returns the stored list itself, not a copy, so changes a caller makes through it show up in
	 * this form. It is null until set.
	 */
	public ArrayList getValidatorPlugins() {
		return validatorPlugins;
	}

	/**
	 * Keeps the caller's list by reference. Later changes to that list are visible here.
	 */
	public void setValidatorPlugins(ArrayList validatorPlugins) {
		this.validatorPlugins = validatorPlugins;
	}

	public boolean getIsDefaultQuestionText() {
		return isDefaultQuestionText;
	}

	public void setIsDefaultQuestionText(boolean isDefaultQuestionTitle) {
		this.isDefaultQuestionText = isDefaultQuestionTitle;
	}

	public boolean getIsNewQuestion() {
		return isNewQuestion;
	}

	public void setIsNewQuestion(boolean isNewQuestion) {
		this.isNewQuestion = isNewQuestion;
	}

	public String getRatingMaxText() {
		return ratingMaxText;
	}

	public String getRatingMinText() {
		return ratingMinText;
	}

	public String getRatingNALabel() {
		return ratingNALabel;
	}

	public boolean getRatingReq() {
		return ratingReq;
	}

	public String getRatingReqErrMsg() {
		return ratingReqErrMsg;
	}

	public void setRatingMaxText(String ratingMaxText) {
		this.ratingMaxText = ratingMaxText;
	}

	public void setRatingMinText(String ratingMinText) {
		this.ratingMinText = ratingMinText;
	}

	public void setRatingNALabel(String ratingNALabel) {
		this.ratingNALabel = ratingNALabel;
	}

	public void setRatingReq(boolean ratingReq) {
		this.ratingReq = ratingReq;
	}

	public void setRatingReqErrMsg(String ratingReqErrMsg) {
		this.ratingReqErrMsg = ratingReqErrMsg;
	}

	public int getRatingLevel() {
		return ratingLevel;
	}

	public void setRatingLevel(int ratingLevel) {
		this.ratingLevel = ratingLevel;
	}

	public String getNumError() {
		return numError;
	}

	public String getNumFieldSize() {
		return numFieldSize;
	}

	public String getNumMax() {
		return numMax;
	}

	public String getNumMaxError() {
		return numMaxError;
	}

	public boolean getNumMaxOn() {
		return numMaxOn;
	}

	public String getNumMin() {
		return numMin;
	}

	public String getNumMinError() {
		return numMinError;
	}

	public boolean getNumMinOn() {
		return numMinOn;
	}

	public String getNumPostfix() {
		return numPostfix;
	}

	public String getNumPrefix() {
		return numPrefix;
	}

	public boolean getNumReq() {
		return numReq;
	}

	public String getNumReqError() {
		return numReqError;
	}

	public int getNumType() {
		return numType;
	}

	public void setNumError(String numError) {
		this.numError = numError;
	}

	public void setNumFieldSize(String numFieldSize) {
		this.numFieldSize = numFieldSize;
	}

	public void setNumMax(String numMax) {
		this.numMax = numMax;
	}

	public void setNumMaxError(String numMaxError) {
		this.numMaxError = numMaxError;
	}

	public void setNumMaxOn(boolean numMaxOn) {
		this.numMaxOn = numMaxOn;
	}

	public void setNumMin(String numMin) {
		this.numMin = numMin;
	}

	public void setNumMinError(String numMinError) {
		this.numMinError = numMinError;
	}

	public void setNumMinOn(boolean numMinOn) {
		this.numMinOn = numMinOn;
	}

	public void setNumPostfix(String numPostfix) {
		this.numPostfix = numPostfix;
	}

	public void setNumPrefix(String numPrefix) {
		this.numPrefix = numPrefix;
	}

	public void setNumReq(boolean numReq) {
		this.numReq = numReq;
	}

	public void setNumReqError(String numReqError) {
		this.numReqError = numReqError;
	}

	public void setNumType(int numType) {
		this.numType = numType;
	}

	public int getMultOptCount() {
		return multOptCount;
	}

	public int getMultColCount() {
		return multColCount;
	}

	public boolean getMultImagesOn() {
		return multImagesOn;
	}

	public String getMultMaxError() {
		return multMaxError;
	}

	public long getMultMax() {
		return multMax;
	}

	public String getMultMinError() {
		return multMinError;
	}

	public long getMultMin() {
		return multMin;
	}

	public boolean getMultOn() {
		return multOn;
	}

	/**
	 * Returns the option list itself, which may be null. Adding to it does not update
	 * multOptCount.
	 */
	public ArrayList getMultOptions() {
		return multOptions;
	}

	public boolean getMultOtherOn() {
		return multOtherOn;
	}

	public void setMultOptCount(int multOptCount) {
		this.multOptCount = multOptCount;
	}

	public void setMultColCount(int multColCount) {
		this.multColCount = multColCount;
	}

	public void setMultImagesOn(boolean multImagesOn) {
		this.multImagesOn = multImagesOn;
	}

	public void setMultMaxError(String multMaxError) {
		this.multMaxError = multMaxError;
	}

	/**
	 * Accepts any long, including negative values or one below multMin.
	 */
	public void setMultMax(long multMax) {
		this.multMax = multMax;
	}

	public void setMultMinError(String multMinError) {
		this.multMinError = multMinError;
	}

	public void setMultMin(long multMin) {
		this.multMin = multMin;
	}

	public void setMultOn(boolean multOn) {
		this.multOn = multOn;
	}

	public void setMultOptions(ArrayList multOptions) {
		this.multOptions = multOptions;
	}

	public void setMultOtherOn(boolean multOtherOn) {
		this.multOtherOn = multOtherOn;
	}

	public int getMultInsertIndex() {
		return multInsertIndex;
	}

	public void setMultInsertIndex(int multInsertIndex) {
		this.multInsertIndex = multInsertIndex;
	}

	public int getMultInsertOptCount() {
		return multInsertOptCount;
	}

	public void setMultInsertOptCount(int multInsertOptCount) {
		this.multInsertOptCount = multInsertOptCount;
	}

	public long getDropdownId() {
		return dropdownId;
	}

	public String getDropdownItems() {
		return dropdownItems;
	}

	public String getDropdownLabel() {
		return dropdownLabel;
	}

	public int getDropdownMax() {
		return dropdownMax;
	}

	public String getDropdownMaxError() {
		return dropdownMaxError;
	}

	public int getDropdownMin() {
		return dropdownMin;
	}

	public String getDropdownMinError() {
		return dropdownMinError;
	}

	public int getDropdownSize() {
		return dropdownSize;
	}

	public void setDropdownId(long dropdownId) {
		this.dropdownId = dropdownId;
	}

	/**
	 * Stores the text unparsed. It does not update dropdownItemCount or dropdownList.
	 */
	public void setDropdownItems(String dropdownItems) {
		this.dropdownItems = dropdownItems;
	}

	public void setDropdownLabel(String dropdownLabel) {
		this.dropdownLabel = dropdownLabel;
	}

	public void setDropdownMax(int dropdownMax) {
		this.dropdownMax = dropdownMax;
	}

	public void setDropdownMaxError(String dropdownMaxError) {
		this.dropdownMaxError = dropdownMaxError;
	}

	public void setDropdownMin(int dropdownMin) {
		this.dropdownMin = dropdownMin;
	}

	public void setDropdownMinError(String dropdownMinError) {
		this.dropdownMinError = dropdownMinError;
	}

	public void setDropdownSize(int dropdownSize) {
		this.dropdownSize = dropdownSize;
	}

	public boolean getDropdownMultipleOn() {
		return dropdownMultipleOn;
	}

	public boolean getDropdownSortOn() {
		return dropdownSortOn;
	}

	public void setDropdownMultipleOn(boolean dropdownMultipleOn) {
		this.dropdownMultipleOn = dropdownMultipleOn;
	}

	public void setDropdownSortOn(boolean dropdownSortOn) {
		this.dropdownSortOn = dropdownSortOn;
	}

	public int getDropdownItemCount() {
		return dropdownItemCount;
	}

	/**
	 * Sets the count only. dropdownItems and dropdownList are left unchanged.
	 */
	public void setDropdownItemCount(int dropdownItemCount) {
		this.dropdownItemCount = dropdownItemCount;
	}

	public String getDropdownSaveName() {
		return dropdownSaveName;
	}

	public void setDropdownSaveName(String dropdownSaveName) {
		this.dropdownSaveName = dropdownSaveName;
	}

	public ArrayList getDropdownList() {
		return dropdownList;
	}

	public String getDropdownListLabel() {
		return dropdownListLabel;
	}

	/**
	 * Keeps the list by reference, and dropdownListLabel is set separately.
	 */
	public void setDropdownList(ArrayList dropdownList) {
		this.dropdownList = dropdownList;
	}

	public void setDropdownListLabel(String dropdownListLabel) {
		this.dropdownListLabel = dropdownListLabel;
	}

	public ArrayList getUndefinedInTexts() {
		return undefinedInTexts;
	}

	public void setUndefinedInTexts(ArrayList undefinedInTexts) {
		this.undefinedInTexts = undefinedInTexts;
	}

	public int getMatrixColCount() {
		return matrixColCount;
	}

	public boolean getMatrixExists() {
		return matrixExists;
	}

	public int getMatrixNewType() {
		return matrixNewType;
	}

	public int getMatrixRowCount() {
		return matrixRowCount;
	}

	public void setMatrixColCount(int matrixColCount) {
		this.matrixColCount = matrixColCount;
	}

	public void setMatrixExists(boolean matrixExists) {
		this.matrixExists = matrixExists;
	}

	public void setMatrixNewType(int matrixNewType) {
		this.matrixNewType = matrixNewType;
	}

	public void setMatrixRowCount(int matrixRowCount) {
		this.matrixRowCount = matrixRowCount;
	}

	/**
	 * Returns the array itself, so writing a cell through it changes this form. It is null until
	 * setMatrixCells is called.
	 */
	public QuestionMatrixCellBean[][] getMatrixCells() {
		return matrixCells;
	}

	public TableBean getMatrixGroups() {
		return matrixGroups;
	}

	/**
	 * Replaces the array only. matrixColCount, matrixRowCount and matrixExists are not updated to
	 * match it.
	 */
	public void setMatrixCells(QuestionMatrixCellBean[][] matrixCells) {
		this.matrixCells = matrixCells;
	}

	public void setMatrixGroups(TableBean matrixGroups) {
		this.matrixGroups = matrixGroups;
	}

	public int getMatrixDisplayColStart() {
		return matrixDisplayColStart;
	}

	public int getMatrixDisplayRowStart() {
		return matrixDisplayRowStart;
	}

	/**
	 * Display starts are stored without bounds checks, so a negative start is kept as given.
	 */
	public void setMatrixDisplayColStart(int matrixDisplayColStart) {
		this.matrixDisplayColStart = matrixDisplayColStart;
	}

	public void setMatrixDisplayRowStart(int matrixDisplayRowStart) {
		this.matrixDisplayRowStart = matrixDisplayRowStart;
	}

	public boolean getMatrixArrowDown() {
		return matrixArrowDown;
	}

	public boolean getMatrixArrowUp() {
		return matrixArrowUp;
	}

	public boolean getMatrixArrowRight() {
		return matrixArrowRight;
	}

	public boolean getMatrixArrowLeft() {
		return matrixArrowLeft;
	}

	public int getMatrixDisplayColCount() {
		return matrixDisplayColCount;
	}

	public int getMatrixDisplayRowCount() {
		return matrixDisplayRowCount;
	}

	/**
	 * Each arrow flag is set on its own. Setting one has no effect on the display start fields.
	 */
	public void setMatrixArrowDown(boolean matrixArrowDown) {
		this.matrixArrowDown = matrixArrowDown;
	}

	public void setMatrixArrowUp(boolean matrixArrowUp) {
		this.matrixArrowUp = matrixArrowUp;
	}

	public void setMatrixArrowRight(boolean matrixArrowRight) {
		this.matrixArrowRight = matrixArrowRight;
	}

	public void setMatrixArrowLeft(boolean matrixArrowLeft) {
		this.matrixArrowLeft = matrixArrowLeft;
	}

	public void setMatrixDisplayColCount(int matrixDisplayColCount) {
		this.matrixDisplayColCount = matrixDisplayColCount;
	}

	public void setMatrixDisplayRowCount(int matrixDisplayRowCount) {
		this.matrixDisplayRowCount = matrixDisplayRowCount;
	}

	public String getMatrixNewColCount() {
		return matrixNewColCount;
	}

	public String getMatrixNewRowCount() {
		return matrixNewRowCount;
	}

	/**
	 * Any text is accepted, including an empty or non-numeric value. Any later parse to a number
	 * must handle both.
	 */
	public void setMatrixNewColCount(String matrixNewColCount) {
		this.matrixNewColCount = matrixNewColCount;
	}

	public void setMatrixNewRowCount(String matrixNewRowCount) {
		this.matrixNewRowCount = matrixNewRowCount;
	}

	public int getMatrixEditIndex() {
		return matrixEditIndex;
	}

	public void setMatrixEditIndex(int matrixEditIndex) {
		this.matrixEditIndex = matrixEditIndex;
	}

	public int getMatrixGroupId() {
		return matrixGroupId;
	}

	public boolean getMatrixMapOn() {
		return matrixMapOn;
	}

	public int getMatrixMapZoom() {
		return matrixMapZoom;
	}

	public void setMatrixGroupId(int matrixGroupId) {
		this.matrixGroupId = matrixGroupId;
	}

	public void setMatrixMapOn(boolean matrixMapOn) {
		this.matrixMapOn = matrixMapOn;
	}

	public void setMatrixMapZoom(int matrixMapZoom) {
		this.matrixMapZoom = matrixMapZoom;
	}

	public int getMatrixCellFromCol() {
		return matrixCellFromCol;
	}

	public int getMatrixCellFromRow() {
		return matrixCellFromRow;
	}

	public int getMatrixCellToCol() {
		return matrixCellToCol;
	}

	public int getMatrixCellToRow() {
		return matrixCellToRow;
	}

	/**
	 * The corner coordinates are set one at a time. Between calls the from and to corners can
	 * describe any pairing.
	 */
	public void setMatrixCellFromCol(int matrixCellFromCol) {
		this.matrixCellFromCol = matrixCellFromCol;
	}

	public void setMatrixCellFromRow(int matrixCellFromRow) {
		this.matrixCellFromRow = matrixCellFromRow;
	}

	public void setMatrixCellToCol(int matrixCellToCol) {
		this.matrixCellToCol = matrixCellToCol;
	}

	public void setMatrixCellToRow(int matrixCellToRow) {
		this.matrixCellToRow = matrixCellToRow;
	}

	public boolean getIsAdvancedOn() {
		return isAdvancedOn;
	}

	/**
	 * isAdvancedOn is a plain flag with no effect on other fields here.
	 */
	public void setIsAdvancedOn(boolean isAdvancedOn) {
		this.isAdvancedOn = isAdvancedOn;
	}

	public boolean getIsPluginValidatorsOn() {
		return isPluginValidatorsOn;
	}

	public void setIsPluginValidatorsOn(boolean isPluginValidatorsOn) {
		this.isPluginValidatorsOn = isPluginValidatorsOn;
	}

	public String getPopupCode() {
		return popupCode;
	}

	public void setPopupCode(String popupCode) {
		this.popupCode = popupCode;
	}

	public boolean getBranchExists() {
		return branchExists;
	}

	public void setBranchExists(boolean branchExists) {
		this.branchExists = branchExists;
	}

	/**
	 * Reports the stored flag only. It is not computed from validatorPlugins.
	 */
	public boolean getIsPluginValidatorsPresent() {

		return isPluginValidatorsPresent;
	}

	public void setIsPluginValidatorsPresent(boolean isPluginValidatorsPresent) {

		this.isPluginValidatorsPresent = isPluginValidatorsPresent;
	}

}
