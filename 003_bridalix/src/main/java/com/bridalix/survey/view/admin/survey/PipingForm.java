/*
 * Holds the state of the piping edit screen as a Struts form bean: the piping name and its edited
 * form, an integer source type, and one field group for each kind of source (a question with its
 * matrix cell and delimiter, a URL parameter, invitee data, or a fixed value). It also carries the
 * lists and matrix that feed the screen's choices. There are only accessors and no logic, so each
 * value is whatever request binding or an action last set. The FIELD_ constants name request
 * properties so that validation errors attach to the right input; PipingListAction passes
 * FIELD_NEW_PIPING_NAME when it validates a rename.
 */
package com.bridalix.survey.view.admin.survey;

import com.bridalix.survey.view.admin.AdminActionForm;
import com.bridalix.survey.view.admin.surveyutil.QuestionMatrixCellBean;
import com.bridalix.survey.view.util.TableBean;

import java.util.ArrayList;

public class PipingForm extends AdminActionForm {

  /*==== Field names ====*/
  
  public final static String 
    FIELD_PIPING_NAME = "pipingName",
    FIELD_NEW_PIPING_NAME = "newPipingName",
    FIELD_URL_PARAM_NAME = "URLParamName",
    FIELD_INVITEE_DATA_NAME = "inviteeDataName",
    FIELD_FIXED_VALUE = "fixedValue";
  
  /**
   * Primitive long, so it reads 0 until a surveyId parameter is bound.
   */
  long surveyId;           
  boolean isPoll;               // indicates is poll or survey, for header message
  /**
   * Because the accessors are getIsNewPiping and setIsNewPiping, the bean property is called
   * isNewPiping, not newPiping.
   */
  boolean isNewPiping;
  /**
   * The old and edited names are kept apart so that a rename can be detected by comparing them, as
   * PipingListAction does with the same pair on PipingListForm.
   */
  String pipingName, 
         newPipingName;
  int pipingSourceType;      // type of the piping source
  TableBean pipingTable;
  /**
   * Raw list whose size is stored separately in selectQuestionTypeListSize and never derived from
   * it, so whoever sets the list must also set the size.
   */
  ArrayList selectQuestionTypeList;
  int selectQuestionTypeListSize;
  int questionNo;                       
  int questionNoPrevSelected;
  String questionSourceType;
  String intextElementName;
  int matrixCellCol;        // row and column of the matrix type piping references
  int matrixCellRow;
  String urlParamName;          
  int inviteeDataType;
  String inviteeDataName, fixedValue;
  String multipleValueDelimiter;        // delimiter used for multiple value piping
  boolean showMultipleValueDelimiter;   // used to indicate if dropdown for multiple value delimiter shall be shown or not
  /**
   * The setter stores the caller's array as is and the getter returns that same array, so changes
   * made through either reference show in both.
   */
  QuestionMatrixCellBean[][] matrixCells;     // matrix cells of the selected question

  /*==== Piping ====*/
  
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

  public long getSurveyId() {
    return surveyId;
  }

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

  /**
   * The parameter name differs from the property, but the value always lands in intextElementName.
   */
  public void setIntextElementName(String pipingText) {
    this.intextElementName = pipingText;
  }

  public String getInviteeDataName() {
    return inviteeDataName;
  }

  /**
   * The parameter is named contactDataName, yet it fills inviteeDataName, the property
   * FIELD_INVITEE_DATA_NAME names.
   */
  public void setInviteeDataName(String contactDataName) {
    this.inviteeDataName = contactDataName;
  }

  public int getInviteeDataType() {
    return inviteeDataType;
  }

  /**
   * Same naming split as the invitee data name: contactDataType is stored as inviteeDataType.
   */
  public void setInviteeDataType(int contactDataType) {
    this.inviteeDataType = contactDataType;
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

  /**
   * Under JavaBeans decapitalization a name that starts with two capitals keeps its case, so this
   * pair exposes the property "URLParamName", matching FIELD_URL_PARAM_NAME.
   */
  public String getURLParamName() {
    return urlParamName;
  }

  public void setURLParamName(String urlParamName) {
    this.urlParamName = urlParamName;
  }

  public ArrayList getSelectQuestionTypeList() {
    return selectQuestionTypeList;
  }

  public void setSelectQuestionTypeList(ArrayList questionTypeList) {
    this.selectQuestionTypeList = questionTypeList;
  }

  public boolean getShowMultipleValueDelimiter() {
    return showMultipleValueDelimiter;
  }

  public void setShowMultipleValueDelimiter(boolean showMultipleValueDelimiter) {
    this.showMultipleValueDelimiter = showMultipleValueDelimiter;
  }

  public QuestionMatrixCellBean[][] getMatrixCells() {
    return matrixCells;
  }

  public void setMatrixCells(QuestionMatrixCellBean[][] matrixCells) {
    this.matrixCells = matrixCells;
  }

  public int getSelectQuestionTypeListSize() {
    return selectQuestionTypeListSize;
  }

  /**
   * Nothing here checks this value against the list it describes.
   */
  public void setSelectQuestionTypeListSize(int selectQuestionTypeListSize) {
    this.selectQuestionTypeListSize = selectQuestionTypeListSize;
  }

  public int getQuestionNoPrevSelected() {
    return questionNoPrevSelected;
  }

  public void setQuestionNoPrevSelected(int questionNoPrevSelected) {
    this.questionNoPrevSelected = questionNoPrevSelected;
  }

  public String getNewPipingName() {
    return newPipingName;
  }

  public void setNewPipingName(String newPipingName) {
    this.newPipingName = newPipingName;
  }

  /**
   * Like isNewPiping, this yields a bean property literally named isPoll.
   */
  public boolean getIsPoll() {
    return isPoll;
  }

  public void setIsPoll(boolean isPoll) {
    this.isPoll = isPoll;
  }

}
