/*
 * Holds the condition details for one branching question, with a separate group of fields for each
 * kind of question: rating level and not-applicable options, numeric bounds, multiple-choice
 * options, dropdown items, and matrix rows, columns, cells and groups. It has only plain getters
 * and setters, so the caller decides which group is filled in; the bean never checks the fields
 * against questionType or branchType. Arrays, lists and the BitSet are held by reference. Because
 * the class is Serializable, serializing it works only if the stored list elements and the
 * QuestionMatrixCell and QuestionMatrixGroup objects can be serialized too.
 */
package com.bridalix.survey.view.admin.survey;

import com.bridalix.survey.business.QuestionMatrixCell;
import com.bridalix.survey.business.QuestionMatrixGroup;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.BitSet;

/**
 * Form bean for branching logic.
 */
public final class BranchingFormBean implements Serializable
{
   private int branchType;
   /**
    * Text fields start as empty strings rather than null, while the arrays, lists, BitSet and
    * matrix objects start null until their setters run.
    */
   private String questionText = "";
   // Question type of selected branching question
   private int questionType;
   private boolean errors = false;
     
   private int ratingLevel;
   private boolean ratingShowNA;
   private boolean ratingNAOn;
   private String ratingNALabel = "";
   
   private String ratingMaxText = "";
   private String ratingMinText = "";
   
   // Array of condition flags.
   private boolean[] ratingConditionArray;
   
   private BitSet filterArray; 
   
   /**
    * The bounds are kept as text, starting as ""; this bean does no parsing and no check that the
    * minimum is at most the maximum.
    */
   private String numericMin = "";
   private String numericMax = "";
  
   /**
    * Its length is not checked against multipleOptionCount, because the two are set independently.
    */
   private boolean[] multipleConditionArray;
   private int multipleOptionCount;
   /**
    * Starts at 1 rather than 0, so a caller that never sets it gets a single column.
    */
   private int multipleColumnsCount = 1;
   private boolean multipleHasOther = false;
   
   private long dropdownId;
   
   private int ddItemCount;
   private ArrayList ddConditionArray;
   private ArrayList ddItems;
   
   /**
    * The counts and the dimensions of matrixConditionArray and cells are set separately; nothing
    * here keeps them equal.
    */
   private int matrixRowCount;
   private int matrixColumnCount;
   
   private boolean[][] matrixConditionArray;
   
   // For matrix logic
   private ArrayList options;
   private QuestionMatrixCell cells[][];
   private QuestionMatrixGroup groups[];
   
   // Whether to show condition type All
   private boolean showConditionTypeAll;
   
   /**
    * A public no-argument constructor leaves every field at its declared default.
    */
   public BranchingFormBean()
   {
   }
   
   public void setErrors(boolean errors)
   {
      this.errors = errors;
   }

   public void setDropdownId(long id)
   {
      this.dropdownId = id;
   }

   public void setBranchType(int branchType)
   {
      this.branchType = branchType;
   }

   public void setRatingLevel(int level)
   {
      this.ratingLevel = level;
   }
   
   /**
    * Sets ratingShowNA only; ratingNAOn is a separate flag with its own setter, so the two are not
    * kept in step.
    */
   public void setRatingShowNA(boolean ratingNEOn)
   {
      this.ratingShowNA = ratingNEOn;
   }
   
   public void setMatrixRowCount(int count)
   {
      this.matrixRowCount = count;
   }
   
   public void setMatrixColumnCount(int count)
   {
      this.matrixColumnCount = count;
   }
   
   /**
    * Stores the caller's array itself, so later changes to its rows show through
    * getMatrixConditionArray.
    */
   public void setMatrixConditionArray(boolean[][] matrixCondition)
   {
      this.matrixConditionArray = matrixCondition;
   }

   public void setRatingNALabel(String ratingNALabel)
   {
      this.ratingNALabel = ratingNALabel;
   }
   
   public void setRatingMaxText(String text)
   {
      this.ratingMaxText = text;
   }
  
   public void setNumericMin(String numericMin)
   {
      this.numericMin = numericMin;
   }
   
   public void setMultipleOptionCount(int multipleOptionCount)
   {
      this.multipleOptionCount = multipleOptionCount;
   }
   
   public void setMultipleColumnsCount(int multipleColumnsCount)
   {
      this.multipleColumnsCount = multipleColumnsCount;
   }
   
   public void setMultipleHasOther(boolean multipleHasOther)
   {
      this.multipleHasOther = multipleHasOther;
   }
   
   public void setMultipleConditionArray(boolean[] multipleConditionArray)
   {
      this.multipleConditionArray = multipleConditionArray;
   }
   
   public void setNumericMax(String numericMax)
   {
      this.numericMax = numericMax;
   }
   
   public void setRatingMinText(String ratingMinText)
   {
      this.ratingMinText = ratingMinText;
   }

   public void setQuestionText(String questionText)
   {
      this.questionText = questionText;
   }
   
   public void setQuestionType(int questionType)
   {
      this.questionType = questionType;
   }

   public void setRatingConditionArray(boolean[] ratingConditionArray)
   {
      this.ratingConditionArray = ratingConditionArray;
   }

   public void setFilterArray(BitSet filterArray)
   {
      this.filterArray = filterArray;
   }

   public void setRatingNAOn(boolean ratingNAOn)
   {
      this.ratingNAOn = ratingNAOn;
   }
   
   public void setDdItemCount(int ddItemCount)
   {
      this.ddItemCount = ddItemCount;
   }
   
   public void setDdItems(ArrayList ddItems)
   {
      this.ddItems = ddItems;
   }
   
   public void setDdConditionArray(ArrayList ddConditionArray)
   {
      this.ddConditionArray = ddConditionArray;
   }
   
   public int getMatrixRowCount()
   {
      return this.matrixRowCount;
   }
   
   public int getMatrixColumnCount()
   {
      return this.matrixColumnCount;
   }
   
   public boolean[][] getMatrixConditionArray()
   {
      return this.matrixConditionArray;
   }

   public ArrayList getDdItems()
   {
      return this.ddItems;
   }

   public long getDropdownId()
   {
      return this.dropdownId;
   }

   public int getMultipleColumnsCount()
   {
      return this.multipleColumnsCount;
   }

   public boolean getMultipleHasOther()
   {
      return this.multipleHasOther;
   }

   public int getMultipleOptionCount()
   {
      return this.multipleOptionCount;
   }
   
   public boolean[] getMultipleConditionArray()
   {
      return this.multipleConditionArray;
   }
    
   public String getNumericMin()
   {
      return this.numericMin;
   }
   
   public String getNumericMax()
   {
      return this.numericMax;
   }

   public boolean getErrors()
   {
      return this.errors;
   }
   
   public int getDdItemCount()
   {
      return this.ddItemCount;
   }
   
   public ArrayList getDdConditionArray()
   {
      return this.ddConditionArray;
   }

   public int getQuestionType()
   {
      return this.questionType;
   }

   public boolean getRatingNAOn()
   {
      return this.ratingNAOn;
   }
   
   public boolean[] getRatingConditionArray()
   {
      return this.ratingConditionArray;
   }
   
   public BitSet getFilterArray()
   {
      return this.filterArray;
   }
  
   public int getRatingLevel()
   {
      return this.ratingLevel;
   }
   
   public boolean getRatingShowNA()
   {
      return this.ratingShowNA;
   }
   
   public String getRatingNALabel()
   {
      return this.ratingNALabel;
   }
   
   public String getRatingMaxText()
   {
      return this.ratingMaxText;
   }
   
   public String getQuestionText()
   {
      return this.questionText;
   }

   public String getRatingMinText()
   {
      return this.ratingMinText;
   }
   
   public int getBranchType()
   {
      return this.branchType;
   }
   
   /**
    * Returns the stored array itself, or null if setCells was never called.
    */
   public QuestionMatrixCell[][] getCells()
   {
      return this.cells;
   }
   
   public void setCells(QuestionMatrixCell[][] cells)
   {
      this.cells = cells;
   }
   
   public QuestionMatrixGroup[] getGroups()
   {
      return this.groups;
   }
   
   public void setGroups(QuestionMatrixGroup[] groups)
   {
      this.groups = groups;
   }
   
   public ArrayList getOptions()
   {
      return this.options;
   }
   
   public void setOptions(ArrayList input)
   {
      this.options = input;
   }
   
   public boolean getShowConditionTypeAll()
   {
      return this.showConditionTypeAll;
   }

   /**
    * Defaults to false until this setter is called with true.
    */
   public void setShowConditionTypeAll(boolean showConditionTypeAll)
   {
      this.showConditionTypeAll = showConditionTypeAll;
   }
}
