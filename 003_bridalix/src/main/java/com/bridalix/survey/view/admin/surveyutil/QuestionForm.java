/*
 * Holds the editable settings of one survey question as a flat bean: identifiers and shared texts
 * first, then one group of fields for each kind of question (free text, upload, rating, numeric,
 * multiple choice, dropdown and matrix). Callers fill it through setters and read it back through
 * getters. No method here validates, parses or cross-checks values, and only three methods hold
 * any logic: getNumDataVar, getRatingDataVar and setMatrixNewRowCount. The FIELD_ constants hold
 * strings, most of them spelled exactly like a property of this bean. The DEFAULT_ numbers are
 * never applied by the class itself.
 */
package com.bridalix.survey.view.admin.surveyutil;

import com.bridalix.survey.view.admin.AdminActionForm;
import com.bridalix.survey.view.util.TableBean;

import java.util.ArrayList;

/**
 * Every field below is private and has both a public getter and a public setter. Under JavaBeans
 * naming, the property names seen from outside therefore come from the accessor names, not from
 * the field names.
 */
public class QuestionForm extends AdminActionForm {
    
    /**
     * Defaults
     */
    public static final int DEFAULT_FREE_TEXT_MAX_LENGTH = 255;
    public static final int DEFAULT_FREE_TEXT_ROWS = 3;
    public static final int DEFAULT_FREE_TEXT_COLUMNS = 50;
    public static final int DEFAULT_NUMERIC_FIELD_SIZE = 3;
    public static final int DEFAULT_MULT_MIN_OPTION_COUNT = 5;
    public static final int DEFAULT_MATRIX_COL_COUNT = 5;
    public static final int DEFAULT_MATRIX_ROW_COUNT = 5;
    /**
     * These are candidate values for questionLayout. setQuestionLayout accepts any string, so
     * checking a layout against these two values is left to whoever reads it.
     */
    public static final String LAYOUT_VERTICAL = "vertical";
    public static final String LAYOUT_HORIZONTAL = "horizontal";
    
    /**
     * Common fields
     */
    public static final String FIELD_QUESTION_TEXT = "questionText";
    
    
    /**
     * Free text data
     */
    public static final String FIELD_FREE_TEXT_MAX_LENGTH = "freeTextMaxLength";
    public static final String FIELD_FREE_TEXT_ROWS = "freeTextRows";
    public static final String FIELD_FREE_TEXT_COLUMNS = "freeTextColumns";
    public static final String FIELD_FREETEXT_MAX_ERROR_MSG = "freeTextMaxError";
    
    /**
     * Rating data
     */
    public static final String FIELD_RATING_REQ_ERROR_MSG = "ratingRequiredErrMsg";

    /**
     * Numeric data
     */
    public static final String FIELD_NUMERIC_FIELD_SIZE = "numFieldSize";
    public static final String FIELD_NUMERIC_REQ_ERROR_MSG = "numReqError";
    public static final String FIELD_NUMERIC_MAX = "numMax";
    public static final String FIELD_NUMERIC_MAX_ERROR_MSG = "numMaxError";
    public static final String FIELD_NUMERIC_MIN = "numMin";
    public static final String FIELD_NUMERIC_MIN_ERROR_MSG = "numMinError";
    public static final String FIELD_NUMERIC_ERROR_MSG = "numError";
    
    /**
     * Multiple choice data
     */
    public static final String FIELD_MULT_MIN_ERROR_MSG = "multMinError";
    public static final String FIELD_MULT_MAX_ERROR_MSG = "multMaxError";
    /**
     * Unlike the numeric limits, multMin and multMax are long properties. They hold values that
     * are already converted, and they read 0 when never set.
     */
    public static final String FIELD_MULT_MIN = "multMin";
    public static final String FIELD_MULT_MAX = "multMax";
  
    /**
     * Dropdown data
     */
    public static final String FIELD_DROPDOWN_ITEMS = "dropdownItems";
    public static final String FIELD_DROPDOWN_LABEL = "dropdownLabel";
    public static final String FIELD_DROPDOWN_MIN = "dropdownMin";
    public static final String FIELD_DROPDOWN_MIN_ERROR_MSG = "dropdownMinError";
    public static final String FIELD_DROPDOWN_MAX = "dropdownMax";
    public static final String FIELD_DROPDOWN_MAX_ERROR_MSG = "dropdownMaxError";
    public static final String FIELD_DROPDOWN_SAVE_NAME = "dropdownSaveName";
        
    /**
     * Matrix data
     */
    public static final String FIELD_MATRIX_COL_COUNT = "matrixNewColCount";
    public static final String FIELD_MATRIX_ROW_COUNT = "matrixNewRowCount";
    public static final String FIELD_MATRIX_VISIBLE_ROW_COUNT = "matrixNewVisibleRowCount";
    
    public static final String FIELD_UPLOAD_FILE_COUNT_LIMT = "uploadFileCountLimit";
    public static final String FIELD_UPLOAD_INSTRUCTIONS = "uploadFileInstructions";

    
    /**
     * These are primitive fields that start at 0, so nothing here tells an unset folderId or
     * surveyId apart from a real 0.
     */
    private long folderId;
    private long surveyId;
    /**
     * questionNo and questionCount are independent ints. No setter keeps questionNo inside
     * 1..questionCount or any other range.
     */
    private int questionNo;
    private int questionCount;
    /**
     * Boolean flags named isX have accessors getIsX and setIsX, so their JavaBeans property name
     * is "isX" itself. For example, the property is "isNewQuestion", not "newQuestion".
     */
    private boolean isDefaultQuestionText;
    private boolean isNewQuestion;
    /**
     * This is a raw ArrayList with no element type, so readers must cast each element. The getter
     * hands out this same list object, so a change made through it changes the form too.
     */
    private ArrayList validatorPlugins;
    /**
     * isPluginValidatorsOn and isPluginValidatorsPresent are set separately. Neither depends on
     * the other, and neither depends on validatorPlugins being non-empty.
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
    private int jumpToQuestionNo;
    private int moveToQuestionNo;
    /**
     * prevQuestionExists is stored as given and is not derived from questionNo. It can therefore
     * be true even when questionNo is 1.
     */
    private boolean prevQuestionExists;
    private boolean isAdvancedOn;
    /**
     * The type flags from isRating to isNoType are separate booleans. Setting one does not clear
     * the others, so keeping exactly one of them true is up to the callers.
     */
    private boolean isRating;
    private boolean isMultiple;
    private boolean isNumeric;
    private boolean isDropdown;
    private boolean isMatrix;
    private boolean isNoType;
    private boolean branchExists;
    
    /**
     * The free text limits are Strings while their switches, isFreeTextOn and freeTextMaxOn, are
     * booleans. A limit stays stored while its switch is off, and any string that was never set
     * reads back as null.
     */
    private String freeTextLabel;
    private String freeTextMaxLength;
    private String freeTextMaxError;
    private boolean freeTextMaxOn;
    private boolean isFreeTextOn;
    private String freeTextRows;
    private String freeTextColumns;
    private boolean isFreeTextUploadOn;
    private String freeTextDataVar;
    
    /**
     * The getter for this field is isUploadOn rather than getUploadOn, which JavaBeans allows for
     * a primitive boolean. The property name is therefore "uploadOn".
     */
    private boolean uploadOn;
    private ArrayList uploadTypes;
    private ArrayList allUploadTypes;
    private String uploadFileCountLimit;
    /**
     * uploadFileCountLimit and uploadFileCountMaxLimit are both free text and are never compared.
     * A limit of "20" can therefore be stored beside a maximum of "10".
     */
    private String uploadFileCountMaxLimit;
    private String uploadFileInstructions;
    
    /**
     * Question upload disk space usage limits.
     */
    private boolean uploadDiskUsageLimitOn = false;
    private String currentUploadDiskUsage;
    private String uploadDiskUsageLimit;
    
    private String questionLayout;
    private String customId;
    private boolean isAnswerRotationOn;
    private boolean isHiddenQuestionOn;    
    
    private String ratingMaxText;
    private String ratingMinText;    
    private String ratingNALabel;
    /**
     * ratingLevel and ratingStartLevel are plain ints with no relation enforced between them.
     * ratingLabels is not resized when ratingLevel changes, so a list of 5 labels can sit beside a
     * level of 7.
     */
    private int ratingLevel;
    private int ratingStartLevel;
    private boolean ratingReq;
    private String ratingReqErrMsg;
    private ArrayList ratingLabels;
    private String ratingDataVar;
    
    private int numType;
    private String numPostfix;
    private String numPrefix;
    private String numFieldSize;
    /**
     * Each numeric check pairs a boolean switch with its texts: numReq with numReqError, numMaxOn
     * with numMax and numMaxError, numMinOn with numMin and numMinError. All of these are set
     * independently, so turning a switch off leaves its limit and message in place.
     */
    private boolean numReq;
    private String numReqError;
    private boolean numMaxOn;
    private String numMax;
    private String numMaxError;
    private boolean numMinOn;
    private String numMin;
    private String numMinError;
    private String numError;
    private String numDataVar;
    
    /**
     * multOptCount is stored apart from multOptions and is not updated when that list changes. A
     * list of 4 options can therefore sit beside a count of 5.
     */
    private int multOptCount;
    private int multColCount;
    private boolean multOn;
    private ArrayList multOptions;
    private boolean multImagesOn;
    private boolean multOtherOn;
    private long multMin;
    private String multMinError;
    private long multMax;
    private String multMaxError;
    /**
     * Both of these default to 0 and have no bounds check. An insert index beyond the end of
     * multOptions is stored as given.
     */
    private int multInsertIndex;
    private int multInsertOptCount;
    private String multChoiceFilterData;
    /**
     * This is a String, not a boolean, so any text stored here is returned unchanged. This class
     * defines no allowed values for it.
     */
    private String multHideFilteredOptions;
    private String multOtherDataVar;
    
    private long dropdownId;
    /**
     * dropdownItems is a single String and dropdownItemCount is a separate int. The count is not
     * derived from the text, so the two agree only if callers set both.
     */
    private String dropdownItems;
    private int dropdownItemCount;
    private String dropdownLabel;
    /**
     * dropdownMin and dropdownMax are ints. Nothing checks min against max or either one against
     * dropdownItemCount, so a min of 3 and a max of 1 are kept as set.
     */
    private int dropdownMin;
    private String dropdownMinError;
    private int dropdownMax;
    private String dropdownMaxError;
    private int dropdownSize;
    private boolean dropdownMultipleOn;
    private boolean dropdownSortOn;
    private String dropdownSaveName;
    
    /**
     * dropdownList is a raw list passed by reference in both directions. The setter keeps the
     * caller's object, and the getter returns that same object, or null if it was never set.
     */
    private ArrayList dropdownList;
    private String dropdownListLabel;
    private String dropdownDataVars;

    /**
     * matrixExists is not tied to the counts. While it is false, matrixColCount and matrixRowCount
     * still return whatever was last set, or 0 if nothing was.
     */
    private boolean matrixExists;
    private int matrixColCount;
    private int matrixRowCount;
    private int matrixVisibleRowCount;
    private String matrixShowHiddenRowsLabel;

    /**
     * The pending matrix sizes are kept as Strings. Because setMatrixNewRowCount also seeds
     * matrixNewVisibleRowCount, the order in which those two setters run affects the result.
     */
    private String matrixNewColCount;
    private String matrixNewRowCount;
    private String matrixNewVisibleRowCount;
    private int matrixNewType;
    
    private TableBean matrixGroups;
    
    /**
     * Cells of the matrix
     */ 
    private QuestionMatrixCellBean[][] matrixCells;
    
    /** 
     * Display dimensions
     */
    private int matrixDisplayColStart;
    private int matrixDisplayRowStart;
    private int matrixDisplayColCount;
    private int matrixDisplayRowCount;

    /**
     * The four arrow flags are only ever set from outside. They are not computed from the window
     * fields above, so moving the window leaves them as they were.
     */
    private boolean matrixArrowUp;
    private boolean matrixArrowDown;
    private boolean matrixArrowLeft;
    private boolean matrixArrowRight;
    
    private boolean matrixMapOn;
    private int matrixMapZoom;
    
    private int matrixGroupId;
    
    /**
     * The edit index and the from/to cell coordinates are stored exactly as given. No setter
     * orders them, so a from column of 4 and a to column of 2 stay that way.
     */
    private int matrixEditIndex;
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

    
    public void setQuestionText(String questionText) {
        this.questionText = questionText;
    }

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
    
    public String getFreeTextMaxError() {
        return freeTextMaxError;
    }
    
    public void setFreeTextMaxError(String freeTextMaxError) {
        this.freeTextMaxError = freeTextMaxError;
    }
    
    public boolean getFreeTextMaxOn() {
        return freeTextMaxOn;
    }

    public void setFreeTextMaxOn(boolean freeTextMaxOn) {
        this.freeTextMaxOn = freeTextMaxOn;
    }

    public String getFreeTextDataVar() {
        return freeTextDataVar;
    }

    public void setFreeTextDataVar(String freeTextDataVar) {
        this.freeTextDataVar = freeTextDataVar;
    }

    public boolean isUploadOn() {
        return uploadOn;
    }

    public void setUploadOn(boolean uploadOn) {
        this.uploadOn = uploadOn;
    }

    /**
     * This returns the stored list object itself, or null before setUploadTypes is called.
     * allUploadTypes is a separate list, and nothing checks that the entries here also appear in
     * it.
     */
    public ArrayList getUploadTypes() {
        return uploadTypes;
    }

    public void setUploadTypes(ArrayList uploadTypes) {
        this.uploadTypes = uploadTypes;
    }

    public ArrayList getAllUploadTypes() {
        return allUploadTypes;
    }

    public void setAllUploadTypes(ArrayList allUploadTypes) {
        this.allUploadTypes = allUploadTypes;
    }

    public String getUploadFileCountLimit() {
        return uploadFileCountLimit;
    }

    public void setUploadFileCountLimit(String uploadFileCountLimit) {
        this.uploadFileCountLimit = uploadFileCountLimit;
    }

    public String getUploadFileCountMaxLimit() {
        return uploadFileCountMaxLimit;
    }

    public void setUploadFileCountMaxLimit(String uploadFileCountMaxLimit) {
        this.uploadFileCountMaxLimit = uploadFileCountMaxLimit;
    }

    public String getUploadFileInstructions() {
        return uploadFileInstructions;
    }

    public void setUploadFileInstructions(String uploadFileInstructions) {
        this.uploadFileInstructions = uploadFileInstructions;
    }

    public boolean getUploadDiskUsageLimitOn() {
        return uploadDiskUsageLimitOn;
    }

    public void setUploadDiskUsageLimitOn(boolean uploadDiskUsageLimitOn) {
        this.uploadDiskUsageLimitOn = uploadDiskUsageLimitOn;
    }

    public String getUploadDiskUsageLimit() {
        return uploadDiskUsageLimit;
    }

    public void setUploadDiskUsageLimit(String uploadDiskUsageLimit) {
        this.uploadDiskUsageLimit = uploadDiskUsageLimit;
    }
    
    public String getCurrentUploadDiskUsage() {
        return currentUploadDiskUsage;
    }

    public void setCurrentUploadDiskUsage(String currentUploadDiskUsage) {
        this.currentUploadDiskUsage = currentUploadDiskUsage;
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

    public void setIsAnswerRotationOn(boolean isAnswerRotationOn) {
        this.isAnswerRotationOn = isAnswerRotationOn;
    }

    public void setCustomId(String customId) {
        this.customId = customId;
    }

    public void setQuestionLayout(String questionLayout) {
        this.questionLayout = questionLayout;
    }
    
    public String getTextAfter() {
        return textAfter;
    }
    
    public String getTextBefore() {
        return textBefore;
    }
    
    public void setTextAfter(String textAfter) {
        this.textAfter = textAfter;
    }
    
    public void setTextBefore(String textBefore) {
        this.textBefore = textBefore;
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
    
    public void setSectionNo(int sectionNo) {
        this.sectionNo = sectionNo;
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
    
    public void setMoveToQuestionNo(int moveToQuestionNo) {
        this.moveToQuestionNo = moveToQuestionNo;
    }

    public ArrayList getValidatorPlugins() {
        return validatorPlugins;
    }

    public void setValidatorPlugins(ArrayList validatorPlugins) {
        this.validatorPlugins = validatorPlugins;
    }

    public boolean getIsDefaultQuestionText() {
        return isDefaultQuestionText;
    }

    public void setIsDefaultQuestionText(boolean isDefaultQuestionText) {
        this.isDefaultQuestionText = isDefaultQuestionText;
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

    public int getRatingStartLevel() {
        return ratingStartLevel;
    }

    public void setRatingStartLevel(int ratingStartLevel) {
        this.ratingStartLevel = ratingStartLevel;
    }

    public int getRatingLevel() {
        return ratingLevel;
    }
    
    public void setRatingLevel(int ratingLevel) {
        this.ratingLevel = ratingLevel;
    }
    
    public ArrayList getRatingLabels() {
        return ratingLabels;
    }
    
    /**
     * This stores the caller's list object, not a copy. Later changes the caller makes to that
     * list show up through getRatingLabels.
     */
    public void setRatingLabels(ArrayList list) {
        ratingLabels = list;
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

    /**
     * An unset or null value is mapped to "", so callers can concatenate or compare the result
     * without a null check. The field itself may still hold null, and a stored "" reads back the
     * same as a missing value. getFreeTextDataVar, getMultOtherDataVar and getDropdownDataVars do
     * no such mapping and can return null.
     */
    public String getNumDataVar() {
        if (numDataVar == null) {
            return "";
        }
        return numDataVar;
    }

    public void setNumDataVar(String numDataVar) {
        this.numDataVar = numDataVar;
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

    public String getMultChoiceFilterData() {
        return multChoiceFilterData;
    }

    public void setMultChoiceFilterData(String multChoiceFilterData) {
        this.multChoiceFilterData = multChoiceFilterData;
    }
    
    public String getMultOtherDataVar() {
        return multOtherDataVar;
    }
    
    public void setMultOtherDataVar(String multOtherDataVar) {
        this.multOtherDataVar = multOtherDataVar;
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

    public void setDropdownList(ArrayList dropdownList) {
        this.dropdownList = dropdownList;
    }

    public void setDropdownListLabel(String dropdownListLabel) {
        this.dropdownListLabel = dropdownListLabel;
    }
    
    public String getDropdownDataVars() {
        return dropdownDataVars;
    }
    
    public void setDropdownDataVars(String dropdownDataVars) {
        this.dropdownDataVars = dropdownDataVars;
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
    
    public QuestionMatrixCellBean[][] getMatrixCells() {
        return matrixCells;
    }

    public TableBean getMatrixGroups() {
        return matrixGroups;
    }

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

    public void setMatrixNewColCount(String matrixNewColCount) {
        this.matrixNewColCount = matrixNewColCount;
    }

    /**
     * This also copies the row count into matrixNewVisibleRowCount, but only while that field is
     * still null. Setting rows to "8" first makes visible "8", and a later
     * setMatrixNewVisibleRowCount("5") then replaces it. Once visible holds a non-null value, new
     * row counts leave it alone: setting rows to "12" keeps visible at "5". Setting visible back
     * to null lets the next row count seed it again.
     */
    public void setMatrixNewRowCount(String matrixNewRowCount) {
        this.matrixNewRowCount = matrixNewRowCount;
        if (matrixNewVisibleRowCount == null) {
            matrixNewVisibleRowCount = matrixNewRowCount;
        }
    }

    public String getMatrixNewRowCount() {
        return matrixNewRowCount;
    }

    /**
     * This overwrites the field unconditionally, null included. If it runs before
     * setMatrixNewRowCount, its value survives that call.
     */
    public void setMatrixNewVisibleRowCount(String matrixNewVisibleRowCount) {
        this.matrixNewVisibleRowCount = matrixNewVisibleRowCount;
    }

    /**
     * This returns null only while no non-null value has reached the field through either this
     * property's setter or setMatrixNewRowCount. It also returns null if null was the last value
     * stored.
     */
    public String getMatrixNewVisibleRowCount() {
        return matrixNewVisibleRowCount;
    }

    public int getMatrixVisibleRowCount() {
        return matrixVisibleRowCount;
    }

    public void setMatrixVisibleRowCount(int matrixVisibleRowCount) {
        this.matrixVisibleRowCount = matrixVisibleRowCount;
    }

    public String getMatrixShowHiddenRowsLabel() {
        return matrixShowHiddenRowsLabel;
    }
    
    public void setMatrixShowHiddenRowsLabel(String matrixShowHiddenRowsLabel) {
        this.matrixShowHiddenRowsLabel = matrixShowHiddenRowsLabel;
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

    public boolean getIsPluginValidatorsPresent() {
        return isPluginValidatorsPresent;
    }

    public void setIsPluginValidatorsPresent(boolean isPluginValidatorsPresent) {
        this.isPluginValidatorsPresent = isPluginValidatorsPresent;
    }
    
    public void setIsHiddenQuestionOn(boolean isHiddenQuestionOn) {
        this.isHiddenQuestionOn = isHiddenQuestionOn;
    }
    
    public boolean getIsHiddenQuestionOn() {
        return isHiddenQuestionOn;
    }

    public String getMultHideFilteredOptions() {
        return multHideFilteredOptions;
    }

    public void setMultHideFilteredOptions(String multHideFilteredOptions) {
        this.multHideFilteredOptions = multHideFilteredOptions;
    }

    /**
     * This applies the same null-to-"" mapping as getNumDataVar, so the rating and numeric
     * variables both read as "" when missing.
     */
    public String getRatingDataVar() {
        if (ratingDataVar == null) {
            return "";
        }
        return ratingDataVar;
    }
    
    public void setRatingDataVar(String ratingDataVar) {
        this.ratingDataVar = ratingDataVar;
    }
}
