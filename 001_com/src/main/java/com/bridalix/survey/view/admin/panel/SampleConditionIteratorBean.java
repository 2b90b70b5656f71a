/*
 * Holds the display state of one entry in a sample-condition list: flags telling whether it is a
 * category, a category end or an attribute, its indexes and title, and the values of its condition
 * such as selections, search text, date bounds and number bounds. It is a plain bean of paired
 * getters and setters with no logic; nothing ties the fields together, so callers must keep them
 * consistent.
 */
package com.bridalix.survey.view.admin.panel;

import java.util.ArrayList;

/**
 * Wrapper class for a sample condition hierarchy.
 */
public class SampleConditionIteratorBean
{
  /**
   * Boolean properties use getIsX and setIsX accessors, so under JavaBeans naming they are exposed
   * as isCategory, isCategoryEnd and so on.
   */
  private boolean isCategory;
  private boolean isCategoryEnd;
  private boolean isAttribute;
  private String title;
  /**
   * These int codes default to 0 until set; nothing here restricts them to a range.
   */
  private int conditionType;
  private int selectionMode;
  private int conditionSelectionType;
  private int conditionSearchType;
  private boolean isIncluded;
  private int categoryIndex;
  private int attributeIndex;
  /**
   * Null until setSelectionItems is called; the list is stored as passed, not copied.
   */
  private ArrayList selectionItems;
  private String searchString;
  private boolean isChecked;

  /**
   * Date bounds are kept both as strings and as milliseconds; the class does not convert between
   * them, so setting one form leaves the other as it was.
   */
  private String dateStringMin;
  private String dateStringMax;
  private long localDateMinMillisec;
  private long localDateMaxMillisec;
  /**
   * Two separate patterns are stored; which one applies is left to the caller.
   */
  private String datePattern;
  private String calendarDatePattern;

  /**
   * Number bounds are kept as strings with no parsing or range check, so a min above the max is
   * stored as is.
   */
  private String numberValueMin;
  private String numberValueMax;

  public boolean getIsChecked()
  {
    return isChecked;
  }

  public void setIsChecked(boolean value)
  {
    this.isChecked = value;
  }

  public boolean getIsAttribute()
  {
    return isAttribute;
  }

  public int getAttributeIndex()
  {
    return attributeIndex;
  }

  public void setAttributeIndex(int value)
  {
    this.attributeIndex = value;
  }

  public int getCategoryIndex()
  {
    return categoryIndex;
  }

  public void setCategoryIndex(int value)
  {
    this.categoryIndex = value;
  }

  public void setIsAttribute(boolean value)
  {
    this.isAttribute = value;
  }

  public boolean getIsCategory()
  {
    return isCategory;
  }

  public void setIsCategory(boolean value)
  {
    this.isCategory = value;
  }

  public boolean getIsIncluded()
  {
    return isIncluded;
  }

  public void setIsIncluded(boolean value)
  {
    this.isIncluded = value;
  }

  public String getTitle()
  {
    return title;
  }

  public void setTitle(String value)
  {
    this.title = value;
  }

  public boolean getIsCategoryEnd()
  {
    return isCategoryEnd;
  }

  public void setIsCategoryEnd(boolean value)
  {
    this.isCategoryEnd = value;
  }

  public int getConditionType()
  {
    return conditionType;
  }

  public void setConditionType(int value)
  {
    this.conditionType = value;
  }

  public int getSelectionMode()
  {
    return selectionMode;
  }

  public void setSelectionMode(int value)
  {
    this.selectionMode = value;
  }

  public int getConditionSearchType()
  {
    return conditionSearchType;
  }

  public void setConditionSearchType(int value)
  {
    this.conditionSearchType = value;
  }

  public int getConditionSelectionType()
  {
    return conditionSelectionType;
  }

  public void setConditionSelectionType(int value)
  {
    this.conditionSelectionType = value;
  }

  public ArrayList getSelectionItems()
  {
    return selectionItems;
  }

  public void setSelectionItems(ArrayList value)
  {
    this.selectionItems = value;
  }

  public String getSearchString()
  {
    return searchString;
  }

  public void setSearchString(String value)
  {
    this.searchString = value;
  }

  public String getDatePattern()
  {
    return datePattern;
  }

  public void setDatePattern(String value)
  {
    this.datePattern = value;
  }

  public String getDateStringMax()
  {
    return dateStringMax;
  }

  public void setDateStringMax(String value)
  {
    this.dateStringMax = value;
  }

  public String getDateStringMin()
  {
    return dateStringMin;
  }

  public void setDateStringMin(String value)
  {
    this.dateStringMin = value;
  }

  public String getNumberValueMax()
  {
    return numberValueMax;
  }

  public void setNumberValueMax(String value)
  {
    this.numberValueMax = value;
  }

  public String getNumberValueMin()
  {
    return numberValueMin;
  }

  public void setNumberValueMin(String value)
  {
    this.numberValueMin = value;
  }

  public String getCalendarDatePattern()
  {
    return calendarDatePattern;
  }

  public void setCalendarDatePattern(String value)
  {
    this.calendarDatePattern = value;
  }

  public long getLocalDateMaxMillisec()
  {
    return localDateMaxMillisec;
  }

  public void setLocalDateMaxMillisec(long value)
  {
    this.localDateMaxMillisec = value;
  }

  public long getLocalDateMinMillisec()
  {
    return localDateMinMillisec;
  }

  public void setLocalDateMinMillisec(long value)
  {
    this.localDateMinMillisec = value;
  }
}
