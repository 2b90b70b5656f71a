/*
 * Holds the state of an admin page for branching conditions on one survey question: the survey and
 * question, the condition being edited, a BranchingFormBean with the detailed condition values,
 * and paging values (start, back and next filter positions, left and right arrow flags) with up to
 * eight column titles. Apart from setColumnTitle, which sends a title to one of eight fixed fields
 * by column number, every member is a plain field with a getter and setter. Some defaults are not
 * zero: questionNo and conditionIndex start at -1, startFilter at 1, and excludeQuestionsAllowed
 * at true.
 */
package com.bridalix.survey.view.admin.survey;

import com.bridalix.survey.view.admin.AdminActionForm;

import java.util.ArrayList;
import java.util.BitSet;

/**
 * Form for Branching
 */
public class BranchingForm extends AdminActionForm
{
   
   /**
    * Request field names. "conditionName" matches a property of this form, while keys such as
    * "branchType", "ratingNAOn", "ddItemCount", "matrixRowCount" and "numericMin" match properties
    * of BranchingFormBean instead.
    */
   public final static String FIELD_CONDITION_NAME      = "conditionName";

   public final static String FIELD_BRANCH_TYPE = "branchType";

   public final static String FIELD_RATING_CONDITION = "cond";
   public final static String FIELD_RATING_NA_ON = "ratingNAOn";
   public final static String FIELD_RATING_LEVEL = "ratingLevel";

   public final static String FIELD_DROPDOWN_CONDITION_ARRAY = "ddConditionArray";
   public final static String FIELD_DROPDOWN_ITEM_COUNT = "ddItemCount";

   public final static String FIELD_MULTIPLE_CONDITION = "mcond";
   public final static String FIELD_MULTIPLE_OPTION_COUNT = "multipleOptionCount";

   public final static String FIELD_MATRIX_OPTION = "matop";
   public final static String FIELD_MATRIX_ROW_COUNT = "matrixRowCount";
   public final static String FIELD_MATRIX_COLUMN_COUNT = "matrixColumnCount";
   
   public final static String FIELD_NUMERIC_MIN = "numericMin";
   public final static String FIELD_NUMERIC_MAX = "numericMax";

   private long surveyId;
   /**
    * Starts at -1 rather than 0, so a value that was never set cannot be mistaken for a first
    * index of 0.
    */
   private int  questionNo = -1;
   /**
    * Also starts at -1 for the same reason.
    */
   private int  conditionIndex = -1;
   private String surveyName;
   
   private String conditionName;
   
   private boolean isIncludeBranching;
   
   // true by default
   private boolean excludeQuestionsAllowed = true;
    
   private boolean branchingExists;
   private int branchingType;
    
   /**
    * Held by reference; setBranchingFormBean replaces the whole bean instead of copying its
    * values.
    */
   private BranchingFormBean branchingFormBean;
 
   private ArrayList questionConditions;

   private boolean isEdit;

   /**
    * Stored by reference, so changes made to the BitSet after setInitialSurveyFilterArray show
    * through the getter.
    */
   private BitSet initialSurveyFilterArray;

   private BitSet pageBreaks;
   
   /**
    * Starts at 1, while backStartFilter, nextStartFilter and filterCount start at 0.
    */
   private int startFilter = 1;
   
   private int filterCount;

   /**
    * Plain values with no checks; nothing here keeps them in order relative to startFilter.
    */
   private int backStartFilter;
   private int nextStartFilter;
   
   private boolean showLeftArrow;
   private boolean showRightArrow;
   
   private boolean noQuestions;
   private boolean noQuestionType;
   
   /**
    * Eight fixed title slots written only through setColumnTitle; a slot that is never set stays
    * null.
    */
   private String columnTitle1;
   private String columnTitle2;
   private String columnTitle3;
   private String columnTitle4;
   private String columnTitle5;
   private String columnTitle6;
   private String columnTitle7;
   private String columnTitle8;
            
   public boolean getShowLeftArrow()
   {
      return this.showLeftArrow;
   }      
            
   public void setShowLeftArrow(boolean left)
   {
      this.showLeftArrow = left;
   }      
   
   public boolean getShowRightArrow()
   {
      return this.showRightArrow;
   }      

   public void setShowRightArrow(boolean right)
   {
      this.showRightArrow = right;
   }      
   
   public int getFilterCount()
   {
      return this.filterCount;
   }    
   
   public void setFilterCount(int filterCount)
   {
      this.filterCount = filterCount;
   }
   
   public int getStartFilter()
   {
      return this.startFilter;
   }      
   
   public void setStartFilter(int startFilter)
   {
      this.startFilter = startFilter;
   }      
   
   public ArrayList getQuestionConditions()
   {
      return this.questionConditions;
   }   
   
   public void setQuestionConditions(ArrayList conditions)
   {
      this.questionConditions = conditions;
   }   
   
   public long getSurveyId()
   {
       return this.surveyId;
   }
   
   public void setSurveyId(long surveyId)
   {
       this.surveyId = surveyId;
   }
   
   public String getSurveyName()
   {
       return this.surveyName;
   }
   
   public void setSurveyName(String surveyName)
   {
       this.surveyName = surveyName;
   }
   
   public int getBackStartFilter()
   {
      return this.backStartFilter;
   }
   
   public void setBackStartFilter(int backStartFilter)
   {
      this.backStartFilter = backStartFilter;
   }

   public int getNextStartFilter()
   {
      return this.nextStartFilter;
   }
   
   public void setNextStartFilter(int nextStartFilter)
   {
      this.nextStartFilter = nextStartFilter;
   }

   public BitSet getInitialSurveyFilterArray()
   {
      return this.initialSurveyFilterArray;
   }

   public void setInitialSurveyFilterArray(BitSet bitSet)
   {
      this.initialSurveyFilterArray = bitSet;
   }

   public String getColumnTitle1()
   {
      return this.columnTitle1;
   }
           
   public String getColumnTitle2()
   {
      return this.columnTitle2;
   }
           
   public String getColumnTitle3()
   {
      return this.columnTitle3;
   }
           
   public String getColumnTitle4()
   {
      return this.columnTitle4;
   }
           
   public String getColumnTitle5()
   {
      return this.columnTitle5;
   }
           
   public String getColumnTitle6()
   {
      return this.columnTitle6;
   }
           
   public String getColumnTitle7()
   {
      return this.columnTitle7;
   }
           
   public String getColumnTitle8()
   {
      return this.columnTitle8;
   }

   /**
    * Stores questionName in the field for columnNo. Only 1 to 8 are handled, and any other number,
    * such as 0 or 9, is silently ignored. For example, setColumnTitle("Q3", 2) sets columnTitle2
    * and leaves the other seven unchanged.
    */
   public void setColumnTitle(String questionName, int columnNo)
   {
      if (columnNo==1)
         this.columnTitle1 = questionName;
      else if (columnNo==2)
         this.columnTitle2 = questionName;
      else if (columnNo==3)
         this.columnTitle3 = questionName;
      else if (columnNo==4)
         this.columnTitle4 = questionName;
      else if (columnNo==5)
         this.columnTitle5 = questionName;
      else if (columnNo==6)
         this.columnTitle6 = questionName;
      else if (columnNo==7)
         this.columnTitle7 = questionName;
      else if (columnNo==8)
         this.columnTitle8 = questionName;
   }

   public boolean getNoQuestions()
   {
      return this.noQuestions;
   }    
   
   public void setNoQuestions(boolean noQuestions)
   {
      this.noQuestions = noQuestions;
   }       
   
   public BranchingFormBean getBranchingFormBean()
   {
      return this.branchingFormBean;
   }
           
   public void setBranchingFormBean(BranchingFormBean branchingFormBean)
   {
      this.branchingFormBean = branchingFormBean;
   }
   
   public boolean getIsEdit()
   {
      return this.isEdit;
   }
           
   public void setIsEdit(boolean isEdit)
   {
      this.isEdit = isEdit;
   }
   
   public String getConditionName()
   {
      return this.conditionName;
   }
           
   public void setConditionName(String conditionName)
   {
      this.conditionName = conditionName;
   }
   
   public boolean getIsIncludeBranching()
   {
      return this.isIncludeBranching;
   }
              
   public void setIsIncludeBranching(boolean isIncludeBranching)
   {
      this.isIncludeBranching = isIncludeBranching;
   }

   public int getQuestionNo()
   {
      return this.questionNo;
   }
              
   public void setQuestionNo(int questionNo)
   {
      this.questionNo = questionNo;
   }

   public int getConditionIndex()
   {
      return this.conditionIndex;
   }
              
   public void setConditionIndex(int conditionIndex)
   {
      this.conditionIndex = conditionIndex;
   }   
   
   public boolean getNoQuestionType()
   {
      return this.noQuestionType;
   }    
   
   public void setNoQuestionType(boolean noQuestionType)
   {
      this.noQuestionType = noQuestionType;
   }        
    

   public BitSet getPageBreaks()
   {
      return this.pageBreaks;
   }
              
   public void setPageBreaks(BitSet pageBreaks)
   {
      this.pageBreaks = pageBreaks;
   }
   
   public int getBranchingType()
   {
      return this.branchingType;
   }
              
   public void setBranchingType(int branchingType)
   {
      this.branchingType = branchingType;
   }
   
  /**
   * Uses the isXxx form, so the JavaBeans property is branchingExists, whereas getIsEdit and
   * getIsIncludeBranching give properties named isEdit and isIncludeBranching.
   */
  public boolean isBranchingExists()
  {
     return this.branchingExists;
  }
              
  public void setBranchingExists(boolean showBranchingExists)
  {
     this.branchingExists = showBranchingExists;
  }
  
  public boolean getExcludeQuestionsAllowed ()
  {
    return this.excludeQuestionsAllowed;
  }

  /**
   * Overwrites the true default; a form that never calls this keeps reporting true.
   */
  public void setExcludeQuestionsAllowed (boolean excludeQuestionsAllowed)
  {
     this.excludeQuestionsAllowed = excludeQuestionsAllowed;   
  }


}
