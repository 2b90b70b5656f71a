/*
 * Carries the data for the sample-definition admin pages as a Struts bean: the panel, definition
 * and profile survey ids, the definition name and new name, sample size and type, the table of
 * definitions and the list of conditions. It also defines the request field names and the string
 * and integer codes the pages use for sample types, selection modes, search types, checkbox values
 * and condition types. Values are stored as given, without checks.
 */
package com.bridalix.survey.view.admin.panel;

import com.bridalix.survey.view.admin.AdminActionForm;
import com.bridalix.survey.view.util.TableBean;

import java.util.ArrayList;

/**
 * Struts form for admin actions relating to sample definitions.
 */
public class SampleDefinitionForm extends AdminActionForm
{
  /**
   * Field-name constants naming the request parameters; the first two are protected, so only this
   * package and subclasses can refer to them.
   */
  protected static final String FIELD_NEW_SAMPLE_DEFINITION_NAME = "newSampleDefintionName";
  protected static final String FIELD_NAME_MAX_SAMPLE_SIZE = "maxSampleSize";
  public static final String FIELD_ATTRIBUTE_INCLUDED = "attributeIncluded";
  public static final String FIELD_SELECTION = "selection";
  public static final String FIELD_SELECTION_TYPE = "selectionType";
  public static final String FIELD_SEARCH_TEXT = "searchText";
  public static final String FIELD_SEARCH_TYPE = "searchType";
  public static final String FIELD_CHECKBOX_VALUE = "checkboxValue";
  public static final String FIELD_DATE_MIN = "dateMin";
  public static final String FIELD_DATE_MAX  = "dateMax";
  public static final String FIELD_LOCAL_DATE_MIN_MILLISEC = "localDateMinMillisec";
  public static final String FIELD_LOCAL_DATE_MAX_MILLISEC= "localDateMaxMillisec";
  public static final String FIELD_NUMBER_MIN = "numberMin";
  public static final String FIELD_NUMBER_MAX = "numberMax";

  /**
   * Sample type codes are the strings 1 to 5, while the sampleType property is an int, so
   * comparing the two needs a conversion.
   */
  public static final String SAMPLE_TYPE_RANDOM = "1";
  public static final String SAMPLE_TYPE_LEAST_RECENTLY_INVITED = "2";
  public static final String SAMPLE_TYPE_LEAST_RECENTLY_RESPONDED = "3";
  public static final String SAMPLE_TYPE_LEAST_INVITED = "4";
  public static final String SAMPLE_TYPE_LEAST_RESPONDED = "5";

  /**
   * Selection mode codes as the request sends them: 0 for single and 1 for multiple.
   */
  public static final String SELECTION_MODE_SINGLE = "0";
  public static final String SELECTION_MODE_MULTIPLE = "1";

  /**
   * Selection mode, multiple-selection type and search type all reuse the strings 0 and 1, so a
   * value alone does not tell which field it came from.
   */
  public static final String MULTIPLE_SELECTION_TYPE_AT_LEAST_ONE = "0";
  public static final String MULTIPLE_SELECTION_TYPE_ALL = "1";

  public static final String SEARCH_TYPE_TEXT = "0";
  public static final String SEARCH_TYPE_REGEXP = "1";

  /**
   * These match the text of Boolean.toString for true and false, so a checkbox value can be
   * compared with or parsed from it directly.
   */
  public static final String CHECKBOX_VALUE_CHECKED = "true";
  public static final String CHECKBOX_VALUE_UNCHECKED = "false";

  /**
   * Condition type codes are consecutive ints from 1 to 7; 0, the default of an unset int, matches
   * none of them.
   */
  public static final int CONDITION_TYPE_SELECTION_LIST = 1;
  public static final int CONDITION_TYPE_SELECTION_BUTTON = 2;
  public static final int CONDITION_TYPE_CHECKBOX = 3;
  public static final int CONDITION_TYPE_TEXT = 4;
  public static final int CONDITION_TYPE_DATE = 5;
  public static final int CONDITION_TYPE_NUMBER = 6;
  public static final int CONDITION_TYPE_NUMBER_DECIMAL = 7;

  private long panelId;
  private long sampleDefinitionId;
  private long profileSurveyId;

  /**
   * Kept as a string, so whatever the request sent is held without parsing.
   */
  private String maxSampleSize;
  private int sampleType;
  private int categoryCount;
  private int conditionCount;
  private String sampleDefinitionName;
  private String newSampleDefinitionName;
  /**
   * The definitions table and the conditions list are stored as passed and are null until set.
   */
  private TableBean sampleDefinitionsTable;
  private ArrayList sampleConditions;
  /**
   * Both flags default to false until set.
   */
  private boolean isCollapseMode;
  private boolean enableOtherSampleTypesThanRandom;

  public String getNewSampleDefinitionName()
  {
    return newSampleDefinitionName;
  }

  public void setNewSampleDefinitionName(String value)
  {
    this.newSampleDefinitionName = value;
  }

  public long getPanelId()
  {
    return panelId;
  }

  public void setPanelId(long value)
  {
    this.panelId = value;
  }

  public long getSampleDefinitionId()
  {
    return sampleDefinitionId;
  }

  public void setSampleDefinitionId(long value)
  {
    this.sampleDefinitionId = value;
  }

  public String getSampleDefinitionName()
  {
    return sampleDefinitionName;
  }

  public void setSampleDefinitionName(String value)
  {
    this.sampleDefinitionName = value;
  }

  public TableBean getSampleDefinitionsTable()
  {
    return sampleDefinitionsTable;
  }

  public void setSampleDefinitionsTable(TableBean value)
  {
    this.sampleDefinitionsTable = value;
  }

  public int getSampleType()
  {
    return sampleType;
  }

  public void setSampleType(int value)
  {
    this.sampleType = value;
  }

  public long getProfileSurveyId() {
    return profileSurveyId;
  }

  public void setProfileSurveyId(long value) {
    this.profileSurveyId = value;
  }

  public ArrayList getSampleConditions()
  {
    return sampleConditions;
  }

  public void setSampleConditions(ArrayList value)
  {
    this.sampleConditions = value;
  }

  public int getCategoryCount()
  {
    return categoryCount;
  }

  public void setCategoryCount(int value)
  {
    this.categoryCount = value;
  }

  public String getMaxSampleSize()
  {
    return maxSampleSize;
  }

  public void setMaxSampleSize(String value)
  {
    this.maxSampleSize = value;
  }

  public boolean getIsCollapseMode()
  {
    return isCollapseMode;
  }

  public void setIsCollapseMode(boolean value)
  {
    this.isCollapseMode = value;
  }

  public int getConditionCount()
  {
    return conditionCount;
  }

  public void setConditionCount(int value)
  {
    this.conditionCount = value;
  }

  public boolean getEnableOtherSampleTypesThanRandom()
  {
    return enableOtherSampleTypesThanRandom;
  }

  public void setEnableOtherSampleTypesThanRandom(boolean value)
  {
    this.enableOtherSampleTypesThanRandom = value;
  }
}
