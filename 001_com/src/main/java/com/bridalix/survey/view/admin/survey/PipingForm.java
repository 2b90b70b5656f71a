/*
 * Holds the values of a piping editing form as plain bean properties. Each field has a getter and
 * setter that store or return it unchanged, with no validation, defaults or cross-field checks.
 * The fields are package-private, so classes in this package can also read and write them
 * directly, bypassing the accessors. Nothing here keeps related fields consistent with one
 * another, so any caller that changes one field must update its partners itself.
 */
package com.bridalix.survey.view.admin.survey;

import com.bridalix.survey.view.admin.AdminActionForm;
import com.bridalix.survey.view.admin.surveyutil.QuestionMatrixCellBean;
import com.bridalix.survey.view.util.TableBean;

import java.util.ArrayList;

public class PipingForm extends AdminActionForm {

  /**
   * Each FIELD_ constant equals the bean property name of its getter, so these strings can name
   * form fields. For example, getURLParamName yields the property "URLParamName" because its first
   * two letters are capitals.
   */
  public static final String FIELD_PIPING_NAME = "pipingName";
  public static final String FIELD_NEW_PIPING_NAME = "newPipingName";
  public static final String FIELD_URL_PARAM_NAME = "URLParamName";
  public static final String FIELD_INVITEE_DATA_NAME = "inviteeDataName";
  public static final String FIELD_FIXED_VALUE = "fixedValue";

  /**
   * Primitive fields such as this one start at 0 or false rather than null, so an unset value
   * cannot be told apart from an explicit 0 or false.
   */
  long surveyId;
  boolean isPoll;
  boolean isNewPiping;
  String pipingName;
  String newPipingName;
  int pipingSourceType;
  TableBean pipingTable;
  /**
   * This is a raw list with no element type, so readers must cast each element they take from it.
   */
  ArrayList selectQuestionTypeList;
  /**
   * This count is stored separately from selectQuestionTypeList and is not recomputed when the
   * list is set. Setting a new list leaves the count at its old value until
   * setSelectQuestionTypeListSize is called.
   */
  int selectQuestionTypeListSize;
  int questionNo;
  int questionNoPrevSelected;
  String questionSourceType;
  String intextElementName;
  /**
   * The column and row indices are plain ints with no bounds check against matrixCells. A value
   * outside the array is only caught when some caller indexes the grid with it.
   */
  int matrixCellCol;
  int matrixCellRow;
  String URLParamName;
  int inviteeDataType;
  String inviteeDataName;
  String fixedValue;
  String multipleValueDelimiter;
  /**
   * This flag is independent of multipleValueDelimiter; setting either one does not change the
   * other.
   */
  boolean showMultipleValueDelimiter;

  /**
   * The getter and setter pass the array reference itself, not a copy, so edits to its cells
   * through any holder of the array are seen by this form too.
   */
  QuestionMatrixCellBean matrixCells[][];

  /**
   * The getter uses the get prefix rather than is, so the bean property is named "isNewPiping",
   * matching the field. getIsPoll and getShowMultipleValueDelimiter follow the same pattern.
   */
  public boolean getIsNewPiping() {
    return isNewPiping;
  }

  public void setIsNewPiping(boolean isNewPiping) {
    this.isNewPiping = isNewPiping;
  }

  public int getPipingSourceType() {
    return pipingSourceType;
  }

  public void setPipingSourceType(int pipingSourceType) {
    this.pipingSourceType = pipingSourceType;
  }

  /**
   * @return Returns the surveyId.
   */
  public long getSurveyId() {
    return surveyId;
  }

  /**
   * @param surveyId
   *          The surveyId to set.
   */
  public void setSurveyId(long surveyId) {
    this.surveyId = surveyId;
  }

  public String getPipingName() {
    return pipingName;
  }

  public void setPipingName(String pipingName) {
    this.pipingName = pipingName;
  }

  public String getIntextElementName() {
    return intextElementName;
  }

  public void setIntextElementName(String intextElementName) {
    this.intextElementName = intextElementName;
  }

  public String getInviteeDataName() {
    return inviteeDataName;
  }

  public void setInviteeDataName(String inviteeDataName) {
    this.inviteeDataName = inviteeDataName;
  }

  public int getInviteeDataType() {
    return inviteeDataType;
  }

  public void setInviteeDataType(int inviteeDataType) {
    this.inviteeDataType = inviteeDataType;
  }

  public int getMatrixCellCol() {
    return matrixCellCol;
  }

  public void setMatrixCellCol(int matrixCellCol) {
    this.matrixCellCol = matrixCellCol;
  }

  public int getMatrixCellRow() {
    return matrixCellRow;
  }

  public void setMatrixCellRow(int matrixCellRow) {
    this.matrixCellRow = matrixCellRow;
  }

  public String getMultipleValueDelimiter() {
    return multipleValueDelimiter;
  }

  public void setMultipleValueDelimiter(String multipleValueDelimiter) {
    this.multipleValueDelimiter = multipleValueDelimiter;
  }

  public int getQuestionNo() {
    return questionNo;
  }

  public void setQuestionNo(int questionNo) {
    this.questionNo = questionNo;
  }

  public String getQuestionSourceType() {
    return questionSourceType;
  }

  public void setQuestionSourceType(String questionSourceType) {
    this.questionSourceType = questionSourceType;
  }

  public String getFixedValue() {
    return fixedValue;
  }

  public void setFixedValue(String fixedValue) {
    this.fixedValue = fixedValue;
  }

  public String getURLParamName() {
    return URLParamName;
  }

  public void setURLParamName(String URLParamName) {
    this.URLParamName = URLParamName;
  }

  public ArrayList getSelectQuestionTypeList() {
    return selectQuestionTypeList;
  }

  public void setSelectQuestionTypeList(ArrayList list) {
    selectQuestionTypeList = list;
  }

  /**
   * @return Returns the showMultipleValueDelimiter.
   */
  public boolean getShowMultipleValueDelimiter() {
    return showMultipleValueDelimiter;
  }

  /**
   * @param showMultipleValueDelimiter
   *          The showMultipleValueDelimiter to set.
   */
  public void setShowMultipleValueDelimiter(boolean showMultipleValueDelimiter) {
    this.showMultipleValueDelimiter = showMultipleValueDelimiter;
  }

  /**
   * @return Returns the matrixCells.
   */
  public QuestionMatrixCellBean[][] getMatrixCells() {
    return matrixCells;
  }

  /**
   * @param matrixCells
   *          The matrixCells to set.
   */
  public void setMatrixCells(QuestionMatrixCellBean[][] matrixCells) {
    this.matrixCells = matrixCells;
  }

  /**
   * @return the selectQuestionTypeListSize
   */
  public int getSelectQuestionTypeListSize() {
    return selectQuestionTypeListSize;
  }

  /**
   * @param selectQuestionTypeListSize
   *          the selectQuestionTypeListSize to set
   */
  public void setSelectQuestionTypeListSize(int selectQuestionTypeListSize) {
    this.selectQuestionTypeListSize = selectQuestionTypeListSize;
  }

  /**
   * @return the questionNoPrevSelected
   */
  public int getQuestionNoPrevSelected() {
    return questionNoPrevSelected;
  }

  /**
   * @param questionNoPrevSelected
   *          the questionNoPrevSelected to set
   */
  public void setQuestionNoPrevSelected(int questionNoPrevSelected) {
    this.questionNoPrevSelected = questionNoPrevSelected;
  }

  /**
   * @return the newPipingName
   */
  public String getNewPipingName() {
    return newPipingName;
  }

  /**
   * @param newPipingName
   *          the newPipingName to set
   */
  public void setNewPipingName(String newPipingName) {
    this.newPipingName = newPipingName;
  }

  /**
   * @return the isPoll
   */
  public boolean getIsPoll() {
    return isPoll;
  }

  /**
   * @param isPoll
   *          the isPoll to set
   */
  public void setIsPoll(boolean isPoll) {
    this.isPoll = isPoll;
  }

}
