/*
 * Carries the survey id, the built piping table, and the old and new piping names between
 * PipingListAction and its pages. The accessors only store and return values.
 */
package com.bridalix.survey.view.admin.survey;

import com.bridalix.survey.view.admin.AdminActionForm;
import com.bridalix.survey.view.util.TableBean;

public class PipingListForm extends AdminActionForm {

  /**
   * The value names the newPipingName property, the one renamePiping validates, not pipingName.
   */
  public static final String FIELD_PIPING_NAME = "newPipingName";

  long surveyId;
  TableBean pipingTable;
  String pipingName;
  String newPipingName;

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

  public String getPipingName() {
    return pipingName;
  }

  public void setPipingName(String pipingName) {
    this.pipingName = pipingName;
  }

  public TableBean getPipingTable() {
    return pipingTable;
  }

  public void setPipingTable(TableBean pipingTable) {
    this.pipingTable = pipingTable;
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

}
