/*
 * Holds the settings of one question field for an admin survey screen: which survey and question
 * it belongs to, its grid position, which kind of field it is, and the checks and messages for
 * text, numeric, dropdown, label and image fields. Every accessor reads or writes exactly one
 * private field with no checks, defaults or links between fields, so values stay exactly as they
 * were set and may be set in any order. The kind flags are independent booleans, so nothing here
 * stops several of them from being true together. The string constants spell property names so
 * other code can refer to a property by name.
 */
package com.bridalix.survey.view.admin.surveyutil;

import com.bridalix.survey.view.admin.AdminActionForm;
import com.bridalix.survey.view.util.TableBean;

import java.util.ArrayList;

/**
 * <p>Description: Form bean holding the settings of a question field.</p>
 */

public class QuestionFieldForm extends AdminActionForm {

  /****************************************************************************
   ** Constants
   ****************************************************************************/
  protected static final int DEFAULT_TEXT_FIELD_SIZE = 10;
  /**
   * Both default sizes are the int 10, but the size properties below are Strings that start null;
   * nothing in this class applies these defaults.
   */
  protected static final int DEFAULT_NUM_FIELD_SIZE = 10;
  /**
   * Each value here is a plain property-name string; FIELD_NAME refers to newFieldName, not
   * oldFieldName, and most of the rest match a property of this form letter for letter.
   */
  protected static final String FIELD_NAME = "newFieldName";
  protected static final String FIELD_TEXT_FIELD_SIZE = "textFieldSize";
  protected static final String FIELD_TEXT_REQ_ERROR = "textReqError";
  protected static final String FIELD_TEXT_MIN = "textMin";
  protected static final String FIELD_TEXT_MIN_ERROR = "textMinError";
  protected static final String FIELD_TEXT_MAX = "textMax";
  protected static final String FIELD_TEXT_MAX_ERROR = "textMaxError";
  protected static final String FIELD_TEXT_EMAIL_ERROR = "textEmailError";
  protected static final String FIELD_TEXT_DATE_ERROR = "textDateError";
  protected static final String FIELD_TEXT_MC = "textMC";
  protected static final String FIELD_TEXT_MC_ERROR = "textMCError";
  protected static final String FIELD_TEXT_RE = "textRE";
  protected static final String FIELD_TEXT_RE_ERROR = "textREError";
  protected static final String FIELD_NUM_ERROR = "numError";
  protected static final String FIELD_NUM_FIELD_SIZE = "numFieldSize";
  protected static final String FIELD_NUM_REQ_ERROR = "numReqError";
  protected static final String FIELD_NUM_MIN = "numMin";
  protected static final String FIELD_NUM_MIN_ERROR = "numMinError";
  protected static final String FIELD_NUM_MAX = "numMax";
  protected static final String FIELD_NUM_MAX_ERROR = "numMaxError";
  protected static final String FIELD_DD_LABEL = "ddLabel";
  protected static final String FIELD_DD_ITEMS = "dropdownItems";
  protected static final String FIELD_DD_REQ_ERROR = "ddReqError";
  protected static final String FIELD_DD_SAVE_NAME = "ddSaveName";
  protected static final String FIELD_IMAGE = "image";

  /****************************************************************************
   ** Properties
   ****************************************************************************/

  /***********************    Survey Question Properties    *******************/  
  private int questionNo;
  /**
   * Primitive ids and counters start at 0 until a setter runs, so 0 cannot be told apart from "not
   * set" by this class alone.
   */
  private long surveyId;
  /**
   * fieldCount and fieldIndex are stored separately; nothing here checks that the index lies below
   * the count or is non-negative.
   */
  private int fieldCount;
  /**
   * The TableBean reference is kept as given, so changes made through it are seen by every holder
   * of the same object.
   */
  private TableBean essayFields;
  private int fieldIndex;
  /**
   * The new and old names are kept side by side, and so are tagToInsert and oldTag, letting later
   * code compare a before and after value; this class never copies one into the other.
   */
  private String newFieldName;
  private String oldFieldName;
  private String tagToInsert;
  private String oldTag;
  /**
   * An error key with two optional parameters; each may be null independently.
   */
  private String jsErrorKey;
  private String jsErrorParam1;
  private String jsErrorParam2;

  /*************************    Layout Properties    ***********************/
  private int colPos;
  /**
   * Grid position as plain ints with no range check; both start at 0.
   */
  private int rowPos;
  private String bgColor;

  /**************************   Field Type Properties   ********************/
  private long fieldId;
  private boolean isNewField;
  /**
   * Exactly one kind flag being true is not enforced; all start false, and each has its own
   * getIs/setIs pair.
   */
  private boolean isText;
  private boolean isNumeric;
  private boolean isDropdown;
  private boolean isCheckbox;
  private boolean isRadio;  
  private boolean isLabel;
  private boolean isImage;
  private boolean isEmpty;
  /**
   * These three hide flags are separate from the kind flags above; setting hideRadio does not
   * clear isRadio.
   */
  private boolean hideRadio;
  private boolean hideCheckbox;
  private boolean hideInputFieldTypes;

  /**************************   Text Properties  ***************************/
  private String textFieldSize;
  /**
   * The required flag and its message are independent; a message may be present while textReq is
   * false.
   */
  private boolean textReq;
  private String textReqError;
  /**
   * Each bounded check comes as a value, an on flag and an error text; the value is kept even when
   * its flag is false.
   */
  private String textMin;
  private boolean textMinOn;
  private String textMinError;
  private String textMax;
  private boolean textMaxOn;
  private String textMaxError;
  private boolean textEmail;
  private String textEmailError;
  /**
   * datePattern belongs with the date check but has no matching name constant above, unlike
   * textDateError.
   */
  private boolean textDate;
  private String datePattern;
  private String textDateError;
  /**
   * The MC and RE checks follow the same value, flag and message pattern as min and max.
   */
  private String textMC;
  private boolean textMCOn;
  private String textMCError;
  private String textRE;
  private boolean textREOn;
  private String textREError;

  /******************************   Numeric Properties   **********************/
  private int numType;
  /**
   * numError has no on flag of its own, unlike the min and max messages.
   */
  private String numError;
  /**
   * Numeric size and bounds are Strings too, so "5" and "abc" are stored alike.
   */
  private String numFieldSize;
  private boolean numReq;
  private String numReqError;
  private boolean numMinOn;
  private String numMin;
  private String numMinError;
  private boolean numMaxOn;
  private String numMax;
  private String numMaxError;

  /*****************************   Dropdown Properties  ***********************/
  private boolean ddReq;
  private String ddReqError;
  private String ddSaveName;
  private String ddLabel;
  /**
   * The whole item list is held as one String; this class does not split or sort it, and ddSortOn
   * is only stored.
   */
  private String ddItems;
  private boolean ddSortOn;

  // Dropdown list
  private long dropdownId;
  private String ddListLabel;
  /**
   * A raw ArrayList, so its element type is not checked when it is set.
   */
  private ArrayList ddList;

  /*******************************   Label Properties  ***********************/
  private String labelColor;
  private String label;
  private String image;

  /****************************************************************************
   ** Gets/Sets
   ****************************************************************************/

  public int getQuestionNo() {
    return questionNo;
  }

  public long getSurveyId() {
    return surveyId;
  }

  public void setQuestionNo(int i) {
    questionNo = i;
  }

  public void setSurveyId(long l) {
    surveyId = l;
  }

  public int getFieldCount() {
    return fieldCount;
  }

  public void setFieldCount(int i) {
    fieldCount = i;
  }

  /**
   * Returns the stored reference itself, not a copy.
   */
  public TableBean getEssayFields() {
    return essayFields;
  }

  public void setEssayFields(TableBean t) {
    essayFields = t;
  }

  public int getFieldIndex() {
    return fieldIndex;
  }

  public void setFieldIndex(int i) {
    fieldIndex = i;
  }

  /**
   * Boolean getters are named getIsX rather than isX, so JavaBeans introspection sees the property
   * as "isCheckbox" and not "checkbox".
   */
  public boolean getIsCheckbox() {
    return isCheckbox;
  }

  public boolean getIsDropdown() {
    return isDropdown;
  }

  public boolean getIsNumeric() {
    return isNumeric;
  }

  public boolean getIsText() {
    return isText;
  }

  /**
   * Setters use the same setIsX naming so each pair forms one read-write "isX" property.
   */
  public void setIsCheckbox(boolean b) {
    isCheckbox = b;
  }

  public void setIsDropdown(boolean b) {
    isDropdown = b;
  }

  public void setIsNumeric(boolean b) {
    isNumeric = b;
  }

  public void setIsText(boolean b) {
    isText = b;
  }

  public String getNewFieldName() {
    return newFieldName;
  }

  public void setNewFieldName(String s) {
    newFieldName = s;
  }

  public String getDatePattern() {
    return datePattern;
  }

  /**
   * The inline items come back exactly as set, with no splitting or trimming.
   */
  public String getDdItems() {
    return ddItems;
  }

  public String getDdLabel() {
    return ddLabel;
  }

  public boolean getDdReq() {
    return ddReq;
  }

  public String getDdReqError() {
    return ddReqError;
  }

  public boolean getDdSortOn() {
    return ddSortOn;
  }

  public long getDropdownId() {
    return dropdownId;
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

  public boolean getNumReq() {
    return numReq;
  }

  public String getNumReqError() {
    return numReqError;
  }

  /**
   * Returns 0 when numType was never set.
   */
  public int getNumType() {
    return numType;
  }

  public boolean getTextDate() {
    return textDate;
  }

  public String getTextDateError() {
    return textDateError;
  }

  public boolean getTextEmail() {
    return textEmail;
  }

  public String getTextEmailError() {
    return textEmailError;
  }

  public String getTextFieldSize() {
    return textFieldSize;
  }

  public String getTextMax() {
    return textMax;
  }

  public String getTextMaxError() {
    return textMaxError;
  }

  public boolean getTextMaxOn() {
    return textMaxOn;
  }

  public String getTextMC() {
    return textMC;
  }

  public String getTextMCError() {
    return textMCError;
  }

  public boolean getTextMCOn() {
    return textMCOn;
  }

  public String getTextMin() {
    return textMin;
  }

  public String getTextMinError() {
    return textMinError;
  }

  public boolean getTextMinOn() {
    return textMinOn;
  }

  public String getTextRE() {
    return textRE;
  }

  public String getTextREError() {
    return textREError;
  }

  public boolean getTextREOn() {
    return textREOn;
  }

  public boolean getTextReq() {
    return textReq;
  }

  public String getTextReqError() {
    return textReqError;
  }

  /**
   * The pattern is stored without checking that it is a valid date format.
   */
  public void setDatePattern(String s) {
    datePattern = s;
  }

  public void setDdItems(String s) {
    ddItems = s;
  }

  public void setDdLabel(String s) {
    ddLabel = s;
  }

  public void setDdReq(boolean b) {
    ddReq = b;
  }

  public void setDdReqError(String s) {
    ddReqError = s;
  }

  public void setDdSortOn(boolean b) {
    ddSortOn = b;
  }

  public void setDropdownId(long l) {
    dropdownId = l;
  }
  
  public void setNumError(String s) {
    numError = s;
  }
  
  public void setNumFieldSize(String s) {
    numFieldSize = s;
  }
  
  public void setNumMax(String s) {
    numMax = s;
  }
  
  public void setNumMaxError(String s) {
    numMaxError = s;
  }
  
  public void setNumMaxOn(boolean b) {
    numMaxOn = b;
  }
  
  public void setNumMin(String s) {
    numMin = s;
  }

  public void setNumMinError(String s) {
    numMinError = s;
  }
  
  public void setNumMinOn(boolean b) {
    numMinOn = b;
  }
 
  public void setNumReq(boolean b) {
    numReq = b;
  }
  
  public void setNumReqError(String s) {
    numReqError = s;
  }
 
  public void setNumType(int i) {
    numType = i;
  }
  
  public void setTextDate(boolean b) {
    textDate = b;
  }
  
  public void setTextDateError(String s) {
    textDateError = s;
  }
  
  public void setTextEmail(boolean b) {
    textEmail = b;
  }
  
  public void setTextEmailError(String s) {
    textEmailError = s;
  }
  
  public void setTextFieldSize(String s) {
    textFieldSize = s;
  }
  
  public void setTextMax(String s) {
    textMax = s;
  }
  
  public void setTextMaxError(String s) {
    textMaxError = s;
  }
  
  public void setTextMaxOn(boolean b) {
    textMaxOn = b;
  }

  public void setTextMC(String s) {
    textMC = s;
  }
  
  public void setTextMCError(String s) {
    textMCError = s;
  }
  
  public void setTextMCOn(boolean b) {
    textMCOn = b;
  }
  
  public void setTextMin(String s) {
    textMin = s;
  }
  
  public void setTextMinError(String s) {
    textMinError = s;
  }
 
  public void setTextMinOn(boolean b) {
    textMinOn = b;
  }

  public void setTextRE(String s) {
    textRE = s;
  }
  
  public void setTextREError(String s) {
    textREError = s;
  }
  
  public void setTextREOn(boolean b) {
    textREOn = b;
  }

  public void setTextReq(boolean b) {
    textReq = b;
  }

  public void setTextReqError(String s) {
    textReqError = s;
  }

  public String getDdSaveName() {
    return ddSaveName;
  }

  public void setDdSaveName(String s) {
    ddSaveName = s;
  }

  public String getTagToInsert() {
    return tagToInsert;
  }

  public void setTagToInsert(String s) {
    tagToInsert = s;
  }

  /**
   * Returns the live list, so changes made by a caller are reflected in this form.
   */
  public ArrayList getDdList() {
    return ddList;
  }

  public String getDdListLabel() {
    return ddListLabel;
  }

  /**
   * Keeps the caller's list object rather than copying it; null is accepted.
   */
  public void setDdList(ArrayList a) {
    ddList = a;
  }

  public void setDdListLabel(String s) {
    ddListLabel = s;
  }

  /**
   * Reports only the stored flag; it is not derived from fieldId being 0.
   */
  public boolean getIsNewField() {
    return isNewField;
  }

  public void setIsNewField(boolean b) {
    isNewField = b;
  }

  public String getOldFieldName() {
    return oldFieldName;
  }

  public void setOldFieldName(String s) {
    oldFieldName = s;
  }

  public String getOldTag() {
    return oldTag;
  }

  public void setOldTag(String s) {
    oldTag = s;
  }

  /**
   * The key and its two parameters are read separately; a caller that needs all three must read
   * each one.
   */
  public String getJsErrorKey() {
    return jsErrorKey;
  }

  public void setJsErrorKey(String s) {
    jsErrorKey = s;
  }

  public String getJsErrorParam1() {
    return jsErrorParam1;
  }

  public String getJsErrorParam2() {
    return jsErrorParam2;
  }  

  public void setJsErrorParam1(String s) {
    jsErrorParam1 = s;
  }

  public void setJsErrorParam2(String s) {
    jsErrorParam2 = s;
  }

  public int getColPos() {
    return colPos;
  }

  public int getRowPos() {
    return rowPos;
  }

  public void setColPos(int i) {
    colPos = i;
  }

  public void setRowPos(int i) {
    rowPos = i;
  }

  /**
   * isEmpty is its own flag and is not computed from the other kind flags.
   */
  public boolean getIsEmpty() {
    return isEmpty;
  }

  public boolean getIsImage() {
    return isImage;
  }

  public boolean getIsLabel() {
    return isLabel;
  }

  public boolean getIsRadio() {
    return isRadio;
  }
  
  public void setIsEmpty(boolean b) {
    isEmpty = b;
  }

  public void setIsImage(boolean b) {
    isImage = b;
  }

  public void setIsLabel(boolean b) {
    isLabel = b;
  }

  public void setIsRadio(boolean b) {
    isRadio = b;
  }
  
  public String getImage() {
    return image;
  }

  public String getLabel() {
    return label;
  }

  public String getLabelColor() {
    return labelColor;
  }

  public void setImage(String s) {
    image = s;
  }

  public void setLabel(String s) {
    label = s;
  }

  public void setLabelColor(String s) {
    labelColor = s;
  }

  /**
   * The colour is stored as free text with no format check.
   */
  public String getBgColor() {
    return bgColor;
  }
  
  public void setBgColor(String s) {
    bgColor = s;
  }

  public long getFieldId() {
    return fieldId;
  }
  
  public void setFieldId(long l) {
    fieldId = l;
  }

  /**
   * The hide flags are read separately from the kind flags, so a field can be a radio field and
   * still have hideRadio true.
   */
  public boolean getHideCheckbox() {
    return hideCheckbox;
  }
  
  public boolean getHideInputFieldTypes() {
    return hideInputFieldTypes;
  }
  
  public boolean getHideRadio() {
    return hideRadio;
  }

  public void setHideCheckbox(boolean b) {
    hideCheckbox = b;
  }

  public void setHideRadio(boolean b) {
    hideRadio = b;
  }

  /**
   * The last setter, like every other one here, overwrites the field without touching any other
   * property.
   */
  public void setHideInputFieldTypes(boolean b) {
    hideInputFieldTypes = b;
  }
}
