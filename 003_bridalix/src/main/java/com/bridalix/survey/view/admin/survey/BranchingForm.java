/*
 * Holds the state of an admin screen for a survey's branching and filtering. This covers the
 * survey and branch being edited, the question a condition belongs to, lists of per-question
 * condition beans, question-filter bit sets with page breaks and a paging window, and redirect
 * settings. Every method is a plain getter or setter over its own field, so nothing here computes
 * or checks values. The code that fills the form decides what the values mean and keeps them
 * consistent. The lists are raw ArrayLists, so only their callers fix the element types.
 */
package com.bridalix.survey.view.admin.survey;

import com.bridalix.survey.view.admin.AdminActionForm;

import java.util.ArrayList;
import java.util.BitSet;

/**
 * Each setter stores the reference it is given, so a BitSet or ArrayList passed in stays shared
 * with the caller and later changes on either side show through.
 */
public class BranchingForm extends AdminActionForm
{

  /**
   * Names of input fields. conditionQNo, conditionCount and formulaType equal property names of
   * this form, so renaming a property or a constant alone breaks the match between them.
   */
  public static final String FIELD_CONDITION_QUESTION_NO = "conditionQNo";
  public static final String FIELD_CONDITION_COUNT = "conditionCount";
  public static final String FIELD_FORMULA_TYPE = "formulaType";
  /**
   * "branchType" is not a property of this form; it equals a property name of BranchingFormBean.
   */
  public static final String FIELD_BRANCH_TYPE = "branchType";

  /**
   * "cond" matches no property of this form or of BranchingFormBean. The other rating names here
   * equal BranchingFormBean property names.
   */
  public static final String FIELD_RATING_CONDITION = "cond";
  public static final String FIELD_RATING_NA_ON = "ratingNAOn";
  public static final String FIELD_RATING_LEVEL = "ratingLevel";
  public static final String FIELD_RATING_START_LEVEL = "ratingStartLevel";
  
  /**
   * Both dropdown names equal BranchingFormBean properties; the condition field there is an
   * ArrayList rather than a boolean array.
   */
  public static final String FIELD_DROPDOWN_CONDITION_ARRAY = "ddConditionArray";
  public static final String FIELD_DROPDOWN_ITEM_COUNT = "ddItemCount";

  /**
   * "mcond" matches no property, while "multipleOptionCount" equals the BranchingFormBean property
   * of that name.
   */
  public static final String FIELD_MULTIPLE_CONDITION = "mcond";
  public static final String FIELD_MULTIPLE_OPTION_COUNT = "multipleOptionCount";

  /**
   * "matop" matches no property, while the row and column count names equal BranchingFormBean
   * properties.
   */
  public static final String FIELD_MATRIX_OPTION = "matop";
  public static final String FIELD_MATRIX_ROW_COUNT = "matrixRowCount";
  public static final String FIELD_MATRIX_COLUMN_COUNT = "matrixColumnCount";


  public static final String FIELD_NUMERIC_MIN = "numericMin";
  public static final String FIELD_NUMERIC_MAX = "numericMax";

  /**
   * BranchingFormBean keeps its numeric type as a free String, and nothing there restricts it to
   * these two values.
   */
  public static final String NUMERIC_TYPE_INTEGER = "integer";
  public static final String NUMERIC_TYPE_DECIMAL = "decimal";

  /**
   * The two redirect kinds are 0 and 1. redirectType is a plain int that setRedirectType stores
   * unchecked, so it can also hold other values.
   */
  public static final int REDIRECT_TYPE_REDIRECT = 0;
  public static final int REDIRECT_TYPE_NOTIFICATION = 1;
  
  // for filtering //
  private long surveyId;
  private String surveyName;
  private String customId;
  private String branchTitle;
  private boolean includeBranching;
  private BitSet filterArray;
  private String readableFormula;

  // for branching //
  private int questionNo = -1;
  private int lastQuestionNo = -1;
  /**
   * Starts as an empty string rather than null, so getPages returns null only if a caller has set
   * null.
   */
  private String pages = "";  // breaks of pages that are not filtered //
  /**
   * Both ids stay 0 until set.
   */
  private long branchId = 0;
  private long branchConditionId = 0;

  private int conditionQNo = -1;
  /**
   * A new form reports one condition and formula type 0 before any setter runs.
   */
  private int conditionCount = 1;
  private int formulaType = 0;
  private ArrayList conditionsList;
  /**
   * This is the only boolean field here that starts true; the others default to false.
   */
  private boolean excludeQuestionsAllowed = true;
  private boolean branchingExists;
  private int branchingType;
  private ArrayList branchingFormBeans;
  private ArrayList questionConditions;

  private boolean isEdit;

  // for filtering //
  private BitSet initialSurveyFilterArray;    // the initial question configuration //
  private BitSet pageBreaks;

  /**
   * Starts at 1. backStartFilter, nextStartFilter and both arrow flags are stored as given, and
   * nothing here derives them from startFilter or filterCount. Whoever changes the window must
   * update them together.
   */
  private int startFilter = 1;  // start of first visible page //
  private int filterCount;

  private int backStartFilter;
  private int nextStartFilter;
  private boolean showLeftArrow;
  private boolean showRightArrow;

  private boolean noQuestions;
  private boolean noQuestionType;

  private ArrayList questionTextList;
  private boolean isFilterType;
  private boolean isRedirectType;
  private String redirectAddress;
  private int redirectType;


  public boolean getShowLeftArrow ()
  {
    return showLeftArrow;
  }

  public void setShowLeftArrow (boolean n)
  {
    showLeftArrow = n;
  }

  public boolean getShowRightArrow ()
  {
    return showRightArrow;
  }

  public void setShowRightArrow (boolean n)
  {
    showRightArrow = n;
  }

  public int getFilterCount ()
  {
    return filterCount;
  }

  public void setFilterCount (int n)
  {
    filterCount = n;
  }

  /**
   * @return the first visible LabelValueBean number
   */
  public int getStartFilter ()
  {
    return startFilter;
  }

  /**
   * @param n the first visible LabelValueBean number
   */
  public void setStartFilter (int n)
  {
    startFilter = n;
  }

  public ArrayList getQuestionConditions ()
  {
    return questionConditions;
  }

  public void setQuestionConditions (ArrayList cl)
  {
    questionConditions = cl;
  }

  public long getSurveyId ()
  {
    return surveyId;
  }

  public void setSurveyId (long survey_id)
  {
    surveyId = survey_id;
  }

  public String getSurveyName ()
  {
    return surveyName;
  }

  public void setSurveyName (String surveyname)
  {
    surveyName = surveyname;
  }

  public int getBackStartFilter ()
  {
    return backStartFilter;
  }

  public void setBackStartFilter (int n)
  {
    backStartFilter = n;
  }

  public int getNextStartFilter ()
  {
    return nextStartFilter;
  }

  public void setNextStartFilter (int n)
  {
    nextStartFilter = n;
  }

  /**
   * @return the initial question configuration
   */
  public BitSet getInitialSurveyFilterArray ()
  {
    return initialSurveyFilterArray;
  }

  /**
   * @param bs the initial question configuration
   */
  public void setInitialSurveyFilterArray (BitSet bs)
  {
    initialSurveyFilterArray = bs;
  }

  public boolean getNoQuestions ()
  {
    return noQuestions;
  }

  public void setNoQuestions (boolean n)
  {
    noQuestions = n;
  }

  public ArrayList getBranchingFormBeans ()
  {
    return branchingFormBeans;
  }

  public void setBranchingFormBeans (ArrayList branchingFormBeans)
  {
    this.branchingFormBeans = branchingFormBeans;
  }

  /**
   * Under JavaBeans naming, the property exposed here is "isEdit", not "edit".
   */
  public boolean getIsEdit ()
  {
    return isEdit;
  }

  public void setIsEdit (boolean b)
  {
    isEdit = b;
  }

  public String getBranchTitle ()
  {
    return branchTitle;
  }

  public void setBranchTitle (String branchTitle)
  {
    this.branchTitle = branchTitle;
  }

  public BitSet getFilterArray ()
  {
    return filterArray;
  }

  public void setFilterArray (BitSet filterArray)
  {
    this.filterArray = filterArray;
  }

  public String getReadableFormula ()
  {
    return readableFormula;
  }

  public void setReadableFormula (String readableFormula)
  {
    this.readableFormula = readableFormula;
  }

  /**
   * The field is includeBranching, but these accessors expose a property named
   * "isIncludeBranching".
   */
  public boolean getIsIncludeBranching ()
  {
    return includeBranching;
  }

  public void setIsIncludeBranching (boolean b)
  {
    includeBranching = b;
  }

  // for branching //
  public int getQuestionNo ()
  {
    return questionNo;
  }

  public void setQuestionNo (int questionNo)
  {
    this.questionNo = questionNo;
  }

  public void setLastQuestionNo (int lastQuestionNo)
  {
    this.lastQuestionNo = lastQuestionNo;
  }

  public int getLastQuestionNo ()
  {
    return lastQuestionNo;
  }

  /**
   * @param pages breaks of pages that are not filtered
   */
  public void setPages (String pages)
  {
    this.pages = pages;
  }

  public String getPages ()
  {
    return pages;
  }

  public boolean getNoQuestionType ()
  {
    return noQuestionType;
  }

  public void setNoQuestionType (boolean b)
  {
    noQuestionType = b;
  }

  public BitSet getPageBreaks ()
  {
    return pageBreaks;
  }

  public void setPageBreaks (BitSet pages)
  {
    pageBreaks = pages;
  }

  public int getBranchingType ()
  {
    return branchingType;
  }

  public void setBranchingType (int type)
  {
    branchingType = type;
  }

  public long getBranchId ()
  {
    return branchId;
  }

  public void setBranchId (long branchId)
  {
    this.branchId = branchId;
  }

  public long getBranchConditionId ()
  {
    return branchConditionId;
  }

  public void setBranchConditionId (long id)
  {
    branchConditionId = id;
  }

  public int getConditionQNo ()
  {
    return conditionQNo;
  }

  public void setConditionQNo (int conditionQNo)
  {
    this.conditionQNo = conditionQNo;
  }

  public int getConditionCount ()
  {
    return conditionCount;
  }

  public void setConditionCount (int conditionCount)
  {
    this.conditionCount = conditionCount;
  }

  public int getFormulaType ()
  {
    return formulaType;
  }

  public void setFormulaType (int ft)
  {
    formulaType = ft;
  }

  public ArrayList getConditionsList ()
  {
    return conditionsList;
  }

  public void setConditionsList (ArrayList conditionsList)
  {
    this.conditionsList = conditionsList;
  }

  /**
   * Uses the "is" prefix while the other boolean getters use "get". Both forms give a boolean bean
   * property, here "branchingExists".
   */
  public boolean isBranchingExists ()
  {
    return branchingExists;
  }

  public void setBranchingExists (boolean n)
  {
    branchingExists = n;
  }

  // for filtering //
  public boolean getExcludeQuestionsAllowed ()
  {
    return excludeQuestionsAllowed;
  }

  public void setExcludeQuestionsAllowed (boolean b)
  {
    excludeQuestionsAllowed = b;
  }

  public ArrayList getQuestionTextList ()
  {
    return questionTextList;
  }

  public void setQuestionTextList (ArrayList q)
  {
    questionTextList = q;
  }

  // for redirection //
  public boolean getIsFilterType ()
  {
    return isFilterType;
  }

  public void setIsFilterType (boolean b)
  {
    isFilterType = b;
  }

  public boolean getIsRedirectType ()
  {
    return isRedirectType;
  }

  public void setIsRedirectType (boolean b)
  {
    isRedirectType = b;
  }

  public String getRedirectAddress ()
  {
    return redirectAddress;
  }

  public void setRedirectAddress (String s)
  {
    redirectAddress = s;
  }

  public int getRedirectType ()
  {
    return redirectType;
  }

  public void setRedirectType (int n)
  {
    redirectType = n;
  }

  public String getCustomId() {
    return customId;
  }

  public void setCustomId(String customId) {
    this.customId = customId;
  }
}
