/*
 * Holds the editable state of one field within a survey question for an admin page: its identity
 * (survey id, question number, field id and index), a set of boolean type flags, settings for
 * text, numeric and dropdown input, and label, image, color and help text. Every member is a plain
 * getter or setter that stores or returns its value unchanged, except setBgColor, which normalizes
 * its input. No method validates, converts or cross-checks values. The flags, the on/off switches
 * and their paired limit and message strings can therefore disagree unless the code that fills the
 * form keeps them consistent.
 */
package com.bridalix.survey.view.admin.surveyutil;

import com.bridalix.survey.view.admin.AdminActionForm;
import com.bridalix.survey.view.util.TableBean;

import java.util.ArrayList;

/**
 * Adds only fields and accessors to AdminActionForm and declares no logic of its own beyond the
 * bgColor normalization.
 */
public class QuestionFieldForm extends AdminActionForm {

  // --------------------------------------------------------- Instance Variables

  private int   questionNo;
  private long  surveyId;
  private int   fieldCount;
  private TableBean essayFields;
  private int   fieldIndex;
  /**
   * The explicit false is also Java's default for a boolean field, so a new form reports a
   * non-matrix field until setIsMatrixCell is called. cellRef, colPos and rowPos below are stored
   * independently and are never checked against this flag.
   */
  private boolean isMatrixCell = false;
  private String cellRef;
  private int colPos;
  private int rowPos;

  /**
   * Both default sizes are the int 10, while the form keeps textFieldSize and numFieldSize as
   * Strings. Turning a blank or non-numeric size into one of these defaults therefore has to
   * happen outside this class. Being protected static, they are visible to subclasses and to code
   * in this package.
   */
  protected static final int    DEFAULT_TEXT_FIELD_SIZE = 10;
  protected static final int    DEFAULT_NUM_FIELD_SIZE  = 10;

  /**
   * These strings spell form property names. For example, FIELD_NAME is "newFieldName" and
   * FIELD_TEXT_MIN is "textMin", matching the properties of those names, so a property can be
   * referred to by a shared constant instead of a repeated literal.
   */
  protected static final String FIELD_NAME              = "newFieldName";
  protected static final String FIELD_TEXT_FIELD_SIZE   = "textFieldSize";
  protected static final String FIELD_TEXT_REQ_ERROR    = "textReqError";
  protected static final String FIELD_TEXT_MIN          = "textMin";
  protected static final String FIELD_TEXT_MIN_ERROR    = "textMinError";
  protected static final String FIELD_TEXT_MAX          = "textMax";
  protected static final String FIELD_TEXT_MAX_ERROR    = "textMaxError";
  protected static final String FIELD_TEXT_EMAIL_ERROR  = "textEmailError";
  protected static final String FIELD_TEXT_DATE_ERROR   = "textDateError";
  protected static final String FIELD_TEXT_MC           = "textMC";
  protected static final String FIELD_TEXT_MC_ERROR     = "textMCError";
  protected static final String FIELD_TEXT_RE           = "textRE";
  protected static final String FIELD_TEXT_RE_ERROR     = "textREError";
  protected static final String FIELD_NUM_ERROR         = "numError";
  protected static final String FIELD_NUM_FIELD_SIZE    = "numFieldSize";
  protected static final String FIELD_NUM_REQ_ERROR     = "numReqError";
  protected static final String FIELD_NUM_MIN           = "numMin";
  protected static final String FIELD_NUM_MIN_ERROR     = "numMinError";
  protected static final String FIELD_NUM_MAX           = "numMax";
  protected static final String FIELD_NUM_MAX_ERROR     = "numMaxError";
  protected static final String FIELD_DD_LABEL          = "ddLabel";
  protected static final String FIELD_DD_ITEMS          = "dropdownItems";
  protected static final String FIELD_DD_REQ_ERROR      = "ddReqError";
  protected static final String FIELD_DD_SAVE_NAME      = "ddSaveName";
  protected static final String FIELD_IMAGE             = "image";

  /**
   * oldFieldName and oldTag sit beside newFieldName and tagToInsert with no code linking them.
   * Nothing here copies one to the other, so each old/new pair is only as consistent as whoever
   * sets both values.
   */
  private String newFieldName, oldFieldName, tagToInsert, oldTag;
  private String jsErrorKey, jsErrorParam1, jsErrorParam2; // java script error on page
  private String bgColor;
  
  private String helpText;
  private String dataVar;

  private boolean hideRadio;
  private boolean hideInputFieldTypes;
  private boolean hideCheckbox;
  private long fieldId; 

  /**
   * These type flags are independent booleans, all false on a new form. No setter clears the
   * others, so several can be true at once. isEmpty is not computed from the rest, and isNewField
   * is not derived from fieldId.
   */
  private boolean isNewField, isText, isNumeric, isDropdown, isCheckbox, isRadio, isLabel, isImage, isEmpty;

  // String field
  private String  textFieldSize;
  /**
   * Each optional text check pairs a value or switch with its own error-message string. textMin
   * and textMax are kept as raw Strings beside textMinOn and textMaxOn, so a limit can be present
   * while its switch is off. No numeric parsing or min-not-above-max check happens here.
   */
  private boolean textReq; // required
  private String  textReqError;
  private String  textMin; // min length
  private boolean textMinOn;
  private String  textMinError;
  private String  textMax; // max length
  private boolean textMaxOn;
  private String  textMaxError;
  private boolean textEmail;
  private String  textEmailError;
  private boolean textDate;
  /**
   * datePattern has no default and is not checked to be a usable pattern; it is stored without
   * being tied to textDate.
   */
  private String  datePattern;
  private String  textDateError;
  private String  textMC; // match certain text
  private boolean textMCOn;  
  private String  textMCError;
  private String  textRE; // regular expression
  private boolean textREOn;
  private String  textREError;

  // numeric field
  private int     numType;
  private boolean formulaOn;
  /**
   * Starts as "" so getFormula returns an empty string rather than null on a fresh form; only an
   * explicit setFormula(null) makes it null. It is kept apart from formulaOn, so a formula can be
   * stored while formulaOn is false.
   */
  private String  formula = "";
  private String  numError;
  private String  numFieldSize;
  private boolean numReq; // required
  private String  numReqError;
  private boolean numMinOn;
  /**
   * numMin and numMax are Strings, like the text limits, so values such as "" or "abc" are
   * accepted as-is. Parsing them and comparing one against the other is left to the code that
   * reads the form.
   */
  private String  numMin;
  private String  numMinError;
  private boolean numMaxOn;
  private String  numMax;
  private String  numMaxError;

  // dropdown
  private boolean ddSortOn;
  private String  ddLabel;
  private String  ddItems;
  private boolean ddReq; // required
  private String  ddReqError;
  private String  ddSaveName;
  /**
   * dropdownId is a long defaulting to 0. ddItems, ddList and ddListLabel are separate stores,
   * none derived from another.
   */
  private long dropdownId;
  private String ddListLabel;
  private ArrayList ddList;
  private String labelColor;
  private String label;
  private String image;
  private int cellGroupType;
  
  // ---------------------------------------------------- Instance Variable Accessors (Getters/Setters)

  public int getQuestionNo() { return questionNo; }
  public long getSurveyId() { return surveyId; }
  public void setQuestionNo(int questionNo) { this.questionNo = questionNo; }
  public void setSurveyId(long surveyId) { this.surveyId = surveyId; }

  public int getFieldCount() { return fieldCount; }
  public void setFieldCount(int fieldCount) { this.fieldCount = fieldCount; }
  
  public TableBean getEssayFields() { return essayFields; }
  /**
   * Stores the given TableBean reference without copying, so the caller and this form share one
   * object.
   */
  public void setEssayFields(TableBean essayFields) { this.essayFields = essayFields; }

  /**
   * fieldIndex is not checked against fieldCount, so any int, including a negative one or one past
   * the count, is accepted.
   */
  public int getFieldIndex() { return fieldIndex; }

  /**
   * Boolean getters use the get prefix rather than is. Under JavaBeans naming, getIsCheckbox and
   * setIsCheckbox therefore expose a property named "isCheckbox", not "checkbox", and pages must
   * use that name.
   */
  public boolean getIsCheckbox() { return isCheckbox; }
  public boolean getIsDropdown() { return isDropdown; }
  public boolean getIsNumeric() { return isNumeric; }
  public boolean getIsText() { return isText; }

  public void setFieldIndex(int index) { this.fieldIndex = index; }
  
  public void setIsCheckbox(boolean checkbox) { this.isCheckbox = checkbox; }
  public void setIsDropdown(boolean dropdown) { this.isDropdown = dropdown; }
  public void setIsNumeric(boolean numeric) { this.isNumeric = numeric; }
  public void setIsText(boolean text) { this.isText = text; }

  public boolean getFormulaOn() { return formulaOn; }
  public void setFormulaOn(boolean formulaOn) { this.formulaOn = formulaOn; }

  public String getFormula() { return this.formula; }
  public void setFormula(String formula) { this.formula = formula; }

  public boolean getIsMatrixCell() { return isMatrixCell; }
  public void setIsMatrixCell(boolean isMatrixCell) { this.isMatrixCell = isMatrixCell; }

  public String getNewFieldName() { return newFieldName; }
  public void setNewFieldName(String newFieldName) { this.newFieldName = newFieldName; }
  
  public String getDatePattern() { return datePattern; }
  public String getDdItems() { return ddItems; }
  public String getDdLabel() { return ddLabel; }
  public boolean getDdReq() { return ddReq; }
  public String getDdReqError() { return ddReqError; }
  public boolean getDdSortOn() { return ddSortOn; }
  public long getDropdownId() { return dropdownId; }
  public String getNumError() { return numError; }
  public String getNumFieldSize() { return numFieldSize; }
  public String getNumMax() { return numMax; }
  public String getNumMaxError() { return numMaxError; }
  public boolean getNumMaxOn() { return numMaxOn; }
  public String getNumMin() { return numMin; }
  public String getNumMinError() { return numMinError; }
  public boolean getNumMinOn() { return numMinOn; }
  public boolean getNumReq() { return numReq; }
  public String getNumReqError() { return numReqError; }
  public int getNumType() { return numType; }
  public boolean getTextDate() { return textDate; }
  public String getTextDateError() { return textDateError; }
  public boolean getTextEmail() { return textEmail; }
  public String getTextEmailError() { return textEmailError; }
  public String getTextFieldSize() { return textFieldSize; }
  public String getTextMax() { return textMax; }
  public String getTextMaxError() { return textMaxError; }
  public boolean getTextMaxOn() { return textMaxOn; }
  public String getTextMC() { return textMC; }
  public String getTextMCError() { return textMCError; }
  public boolean getTextMCOn() { return textMCOn; }
  public String getTextMin() { return textMin; }
  public String getTextMinError() { return textMinError; }
  public boolean getTextMinOn() { return textMinOn; }
  public String getTextRE() { return textRE; }
  public String getTextREError() { return textREError; }
  public boolean getTextREOn() { return textREOn; }
  public boolean getTextReq() { return textReq; }
  public String getTextReqError() { return textReqError; }

  public void setDatePattern(String datePattern) { this.datePattern = datePattern; }
  public void setDdItems(String ddItems) { this.ddItems = ddItems; }
  public void setDdLabel(String ddLabel) { this.ddLabel = ddLabel; }
  public void setDdReq(boolean ddReq) { this.ddReq = ddReq; }
  public void setDdReqError(String ddReqError) { this.ddReqError = ddReqError; }
  public void setDdSortOn(boolean ddSortOn) { this.ddSortOn = ddSortOn; }
  public void setDropdownId(long dropdownId) { this.dropdownId = dropdownId; }
  public void setNumError(String numError) { this.numError = numError; }
  public void setNumFieldSize(String numFieldSize) { this.numFieldSize = numFieldSize; }
  public void setNumMax(String numMax) { this.numMax = numMax; }
  public void setNumMaxError(String numMaxError) { this.numMaxError = numMaxError; }
  public void setNumMaxOn(boolean numMaxOn) { this.numMaxOn = numMaxOn; }
  public void setNumMin(String numMin) { this.numMin = numMin; }
  public void setNumMinError(String numMinError) { this.numMinError = numMinError; }
  public void setNumMinOn(boolean numMinOn) { this.numMinOn = numMinOn; }
  public void setNumReq(boolean numReq) { this.numReq = numReq; }
  public void setNumReqError(String numReqError) { this.numReqError = numReqError; }
  public void setNumType(int numType) { this.numType = numType; }
  public void setTextDate(boolean textDate) { this.textDate = textDate; }
  public void setTextDateError(String textDateError) { this.textDateError = textDateError; }
  public void setTextEmail(boolean textEmail) { this.textEmail = textEmail; }
  public void setTextEmailError(String textEmailError) { this.textEmailError = textEmailError; }
  public void setTextFieldSize(String textFieldSize) { this.textFieldSize = textFieldSize; }
  public void setTextMax(String textMax) { this.textMax = textMax; }
  public void setTextMaxError(String textMaxError) { this.textMaxError = textMaxError; }
  public void setTextMaxOn(boolean textMaxOn) { this.textMaxOn = textMaxOn; }
  public void setTextMC(String textMC) { this.textMC = textMC; }
  public void setTextMCError(String textMCError) { this.textMCError = textMCError; }
  public void setTextMCOn(boolean textMCOn) { this.textMCOn = textMCOn; }
  public void setTextMin(String textMin) { this.textMin = textMin; }
  public void setTextMinError(String textMinError) { this.textMinError = textMinError; }
  public void setTextMinOn(boolean textMinOn) { this.textMinOn = textMinOn; }
  public void setTextRE(String textRE) { this.textRE = textRE; }
  public void setTextREError(String textREError) { this.textREError = textREError; }
  public void setTextREOn(boolean textREOn) { this.textREOn = textREOn; }
  public void setTextReq(boolean textReq) { this.textReq = textReq; }
  public void setTextReqError(String textReqError) { this.textReqError = textReqError; }

  public String getDdSaveName() { return this.ddSaveName; }
  public void setDdSaveName(String ddSaveName) { this.ddSaveName = ddSaveName; }

  public String getTagToInsert() { return this.tagToInsert; }
  public void setTagToInsert(String tagToInsert) { this.tagToInsert = tagToInsert; }

  public ArrayList getDdList() { return this.ddList; }
  public String getDdListLabel() { return this.ddListLabel; }

  /**
   * ddList is a raw ArrayList, so its element type is unchecked at compile time. This setter keeps
   * the caller's list object and getDdList returns that same reference, so a change made through
   * either side is visible to both.
   */
  public void setDdList(ArrayList ddList) { this.ddList = ddList; }
  public void setDdListLabel(String label) { this.ddListLabel = label; }

  public boolean getIsNewField() { return isNewField; }
  public void setIsNewField(boolean isNewField) { this.isNewField = isNewField; }

  public String getOldFieldName() { return oldFieldName; }
  public void setOldFieldName(String oldFieldName) { this.oldFieldName = oldFieldName; }

  public String getOldTag() { return oldTag; }
  public void setOldTag(String oldTag) { this.oldTag = oldTag; }

  public String getJsErrorKey() { return jsErrorKey; }
  public void setJsErrorKey(String jsErrorKey) { this.jsErrorKey = jsErrorKey; }

  public String getJsErrorParam1() { return jsErrorParam1; }
  public String getJsErrorParam2() { return jsErrorParam2; }

  public void setJsErrorParam1(String jsParam) { this.jsErrorParam1 = jsParam; }
  public void setJsErrorParam2(String jsParam) { this.jsErrorParam2 = jsParam; }

  public int getColPos() { return colPos; }
  public int getRowPos() { return rowPos; }

  /**
   * Positions default to 0 and are not bounds-checked, so 0 cannot be told apart from an unset
   * position.
   */
  public void setColPos(int colPos) { this.colPos = colPos; }
  public void setRowPos(int rowPos) { this.rowPos = rowPos; }

  public String getCellRef() { return cellRef; }
  public void setCellRef(String cellRef) { this.cellRef = cellRef; }

  public boolean getIsEmpty() { return this.isEmpty; }
  public boolean getIsImage() { return this.isImage; }
  public boolean getIsLabel() { return this.isLabel; }
  public boolean getIsRadio() { return this.isRadio; }

  public void setIsEmpty(boolean isEmpty) { this.isEmpty = isEmpty; }
  public void setIsImage(boolean isImage) { this.isImage = isImage; }
  public void setIsLabel(boolean isLabel) { this.isLabel = isLabel; }
  public void setIsRadio(boolean isRadio) { this.isRadio = isRadio; }

  public String getImage() { return this.image; }
  public String getLabel() { return this.label; }
  public String getLabelColor() { return labelColor; }

  public void setImage(String image) { this.image = image; }
  public void setLabel(String label) { this.label = label; }
  public void setLabelColor(String color) { this.labelColor = color; }

  public String getBgColor() { return bgColor; }
  /**
   * A null argument or the four-letter text "null" both store an empty string; any other value,
   * including whitespace, is stored as given. For example, setBgColor("null") then getBgColor()
   * returns "". Before any call to this setter, getBgColor still returns null.
   */
  public void setBgColor(String bgColor) {
    this.bgColor = bgColor == null || "null".equals(bgColor) ? "" : bgColor;
  }

  public long getFieldId() { return fieldId; }
  public void setFieldId(long fieldId) { this.fieldId = fieldId; }

  public boolean getHideCheckbox() { return hideCheckbox; }
  public boolean getHideInputFieldTypes() { return hideInputFieldTypes; }
  public boolean getHideRadio() { return hideRadio; }

  /**
   * The hide flags all start false and are independent of the type flags, so setHideCheckbox(true)
   * leaves isCheckbox unchanged.
   */
  public void setHideCheckbox(boolean hide) { this.hideCheckbox = hide; }
  public void setHideRadio(boolean hide) { this.hideRadio = hide; }
  public void setHideInputFieldTypes(boolean hide) { this.hideInputFieldTypes = hide; }

  public String getHelpText() { return helpText; }
  public void setHelpText(String help) { this.helpText = help; }

  public String getDataVar() { return dataVar; }
  public void setDataVar(String dataVar) { this.dataVar = dataVar; }

  public int getCellGroupType() { return cellGroupType; }
  /**
   * cellGroupType defaults to 0 and takes any int; no set of allowed values is enforced here.
   */
  public void setCellGroupType(int cellGroupType) { this.cellGroupType = cellGroupType; }  
}
