/*
 * Serializable holder for one question's branching condition. It carries the formula and condition
 * ids, the question number, text and type, and groups of fields for rating, numeric,
 * multiple-choice, dropdown and matrix questions. Nothing ties these groups to questionType, so
 * fields for other question kinds keep their defaults unless a caller sets them. Every method is a
 * plain accessor, and setters keep the array, list or matrix references they receive.
 */
package com.bridalix.survey.view.admin.survey;

import com.bridalix.survey.business.QuestionMatrixCell;
import com.bridalix.survey.business.QuestionMatrixGroup;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * No serialVersionUID is declared, so the JVM computes one from the class shape, and adding or
 * changing fields breaks reading of older serialized instances. Serializing an instance also needs
 * the QuestionMatrixCell and QuestionMatrixGroup objects and the list elements to be serializable.
 */
public final class BranchingFormBean implements Serializable
{
  private int branchType;
  private String formulaId;
  private long branchConditionId;
  /**
   * questionNo starts at -1 as an unset marker. The strings start empty, so their getters return
   * null only after a caller sets null.
   */
  private int questionNo = -1;
  private String questionText = "";
  private int questionType;
  private boolean errors = false;

  private int ratingLevel;
  private int ratingStartLevel;
  private boolean ratingShowNA;
  private boolean ratingNAOn;
  private String ratingNALabel = "";
  private String ratingMaxText = "";
  private String ratingMinText = "";
  /**
   * Null until set. Its length is not checked against ratingLevel or ratingStartLevel.
   */
  private boolean[] ratingConditionArray;
  /**
   * This field has no access modifier, so any class in this package can read or replace it
   * directly, bypassing the accessors.
   */
  ArrayList ratingLabels;

  /**
   * Bounds are kept as text and never parsed here. An empty string is their value before any
   * setter runs.
   */
  private String numericMin = "";
  private String numericMax = "";
  private String numericType = "";

  private boolean[] multipleConditionArray;
  private int multipleOptionCount;
  /**
   * Starts at 1 while the option count starts at 0.
   */
  private int multipleColumnsCount = 1;

  private boolean multipleHasOther = false;

  private long dropdownId;
  private int ddItemCount;
  /**
   * Unlike the rating and multiple-choice conditions, dropdown conditions are held in an ArrayList
   * rather than a boolean array.
   */
  private ArrayList ddConditionArray;
  private ArrayList ddItems;

  private int matrixRowCount;
  private int matrixColumnCount;
  /**
   * Null until set. Nothing here checks its dimensions against matrixRowCount or
   * matrixColumnCount, so callers must keep the three consistent.
   */
  private boolean[][] matrixConditionArray;
  private ArrayList options;
  private QuestionMatrixCell[][] cells;
  private QuestionMatrixGroup[] groups;
  private boolean showConditionTypeAll;

  public void setErrors (boolean b)
  {
    errors = b;
  }

  public void setDropdownId (long id)
  {
    dropdownId = id;
  }

  public void setBranchType (int branchType)
  {
    this.branchType = branchType;
  }

  public String getFormulaId ()
  {
    return formulaId;
  }

  public void setFormulaId (String n)
  {
    formulaId = n;
  }

  public long getBranchConditionId ()
  {
    return branchConditionId;
  }

  public void setBranchConditionId (long n)
  {
    branchConditionId = n;
  }

  public int getQuestionNo ()
  {
    return questionNo;
  }

  public void setQuestionNo (int n)
  {
    questionNo = n;
  }

  public void setRatingLevel (int i)
  {
    ratingLevel = i;
  }

  public void setRatingShowNA (boolean b)
  {
    ratingShowNA = b;
  }

  public void setMatrixRowCount (int i)
  {
    matrixRowCount = i;
  }

  public void setMatrixColumnCount (int i)
  {
    matrixColumnCount = i;
  }

  public void setMatrixConditionArray (boolean[][] bb)
  {
    matrixConditionArray = bb;
  }

  public void setRatingNALabel (String s)
  {
    ratingNALabel = s;
  }

  public void setRatingMaxText (String s)
  {
    ratingMaxText = s;
  }

  public void setNumericMin (String s)
  {
    numericMin = s;
  }

  public void setMultipleOptionCount (int i)
  {
    multipleOptionCount = i;
  }

  public void setMultipleColumnsCount (int i)
  {
    multipleColumnsCount = i;
  }

  public void setMultipleHasOther (boolean b)
  {
    multipleHasOther = b;
  }

  public void setMultipleConditionArray (boolean[] b)
  {
    multipleConditionArray = b;
  }

  public void setNumericMax (String s)
  {
    numericMax = s;
  }

  public void setRatingMinText (String s)
  {
    ratingMinText = s;
  }

  public void setQuestionText (String s)
  {
    questionText = s;
  }

  public void setQuestionType (int i)
  {
    questionType = i;
  }

  public void setRatingConditionArray (boolean[] b)
  {
    ratingConditionArray = b;
  }

  public void setRatingNAOn (boolean b)
  {
    ratingNAOn = b;
  }

  public void setDdItemCount (int i)
  {
    ddItemCount = i;
  }

  public void setDdItems (ArrayList list)
  {
    ddItems = list;
  }

  public void setDdConditionArray (ArrayList list)
  {
    ddConditionArray = list;
  }

  public int getMatrixRowCount ()
  {
    return matrixRowCount;
  }

  public int getMatrixColumnCount ()
  {
    return matrixColumnCount;
  }

  public boolean[][] getMatrixConditionArray ()
  {
    return matrixConditionArray;
  }

  public ArrayList getDdItems ()
  {
    return ddItems;
  }

  public long getDropdownId ()
  {
    return dropdownId;
  }

  public int getMultipleColumnsCount ()
  {
    return multipleColumnsCount;
  }

  public boolean getMultipleHasOther ()
  {
    return multipleHasOther;
  }

  public int getMultipleOptionCount ()
  {
    return multipleOptionCount;
  }

  public boolean[] getMultipleConditionArray ()
  {
    return multipleConditionArray;
  }

  public String getNumericMin ()
  {
    return numericMin;
  }

  public String getNumericMax ()
  {
    return numericMax;
  }

  public String getNumericType ()
  {
    return numericType;
  }

  public void setNumericType (String s)
  {
    numericType = s;
  }

  public boolean getErrors ()
  {
    return errors;
  }

  public int getDdItemCount ()
  {
    return ddItemCount;
  }

  public ArrayList getDdConditionArray ()
  {
    return ddConditionArray;
  }

  public int getQuestionType ()
  {
    return questionType;
  }

  public boolean getRatingNAOn ()
  {
    return ratingNAOn;
  }

  public boolean[] getRatingConditionArray ()
  {
    return ratingConditionArray;
  }

  public int getRatingLevel ()
  {
    return ratingLevel;
  }

  public int getRatingStartLevel ()
  {
    return ratingStartLevel;
  }

  public void setRatingStartLevel (int i)
  {
    ratingStartLevel = i;
  }

  public boolean getRatingShowNA ()
  {
    return ratingShowNA;
  }

  public String getRatingNALabel ()
  {
    return ratingNALabel;
  }

  public String getRatingMaxText ()
  {
    return ratingMaxText;
  }

  public String getQuestionText ()
  {
    return questionText;
  }

  public String getRatingMinText ()
  {
    return ratingMinText;
  }

  public ArrayList getRatingLabels ()
  {
    return ratingLabels;
  }

  public void setRatingLabels (ArrayList ratingLabels)
  {
    this.ratingLabels = ratingLabels;
  }

  public int getBranchType ()
  {
    return branchType;
  }

  public QuestionMatrixCell[][] getCells ()
  {
    return cells;
  }

  public void setCells (QuestionMatrixCell[][] cells)
  {
    this.cells = cells;
  }

  public QuestionMatrixGroup[] getGroups ()
  {
    return groups;
  }

  public void setGroups (QuestionMatrixGroup[] groups)
  {
    this.groups = groups;
  }

  public ArrayList getOptions ()
  {
    return options;
  }

  public void setOptions (ArrayList options)
  {
    this.options = options;
  }

  public boolean getShowConditionTypeAll ()
  {
    return showConditionTypeAll;
  }

  public void setShowConditionTypeAll (boolean showConditionTypeAll)
  {
    this.showConditionTypeAll = showConditionTypeAll;
  }
}
