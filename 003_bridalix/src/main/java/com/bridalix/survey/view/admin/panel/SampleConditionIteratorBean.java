/*
 * Holds the display state of one row in a list of sample conditions, with no behaviour of its own.
 * Flags tell whether the row is a category, the end of a category or an attribute, and whether it
 * is checked or included. Indexes locate the row's category and attribute. Other fields carry the
 * condition's type codes, its selection items and search text, and range bounds: dates both as
 * formatted strings and as milliseconds, numbers as strings. Every member is a plain accessor, so
 * the order of calls does not matter and unset fields keep false, 0 or null.
 */
package com.bridalix.survey.view.admin.panel;

import java.util.ArrayList;

/**
 * This is an iterator bean for sample condition which is included in the list of sample conditions.
 */
public class SampleConditionIteratorBean {

  /**
   * Booleans use getIsX and setIsX accessors, which expose them as JavaBean properties named
   * isChecked, isCategory and so on rather than checked or category.
   */
  private boolean isChecked;
	private boolean isCategory;
  private boolean isCategoryEnd;
	private boolean isAttribute;
	private String title;
  /**
   * The four int codes are stored exactly as given; this class never reads or compares them.
   */
  private int conditionType;
  private int selectionMode;
  private int conditionSelectionType;
  private int conditionSearchType;
	private boolean isIncluded;
	/**
	 * Indexes of the row's category and attribute; nothing here relates them to isCategory or
	 * isAttribute.
	 */
	private int categoryIndex;
	private int attributeIndex;
	/**
	 * Untyped list, so callers must know the element type they put in.
	 */
	private ArrayList selectionItems;
	private String searchString;
  /**
   * Date bounds come as a formatted string pair and a millisecond pair; the two are set
   * independently, so any consistency between them is up to whoever sets them.
   */
  private String dateStringMin;
  private String dateStringMax;
  private long localDateMinMillisec;
  private long localDateMaxMillisec;
  /**
   * Two separate patterns are kept, datePattern and calendarDatePattern, each set on its own.
   */
  private String datePattern;
  private String calendarDatePattern;
  /**
   * Number bounds are kept as raw strings with no parsing, so an empty or non-numeric value is
   * stored as is.
   */
  private String numberValueMin;
  private String numberValueMax;
	
	public boolean getIsChecked() {
    return isChecked;
  }
  /**
   * Takes a parameter named isCheck but writes the isChecked field.
   */
  public void setIsChecked(boolean isCheck) {
    this.isChecked = isCheck;
  }
	public boolean getIsAttribute() {
		return isAttribute;
	}
	public int getAttributeIndex() {
		return attributeIndex;
	}
	public void setAttributeIndex(int attributeIndex) {
		this.attributeIndex = attributeIndex;
	}
	public int getCategoryIndex() {
		return categoryIndex;
	}
	public void setCategoryIndex(int categoryIndex) {
		this.categoryIndex = categoryIndex;
	}
	public void setIsAttribute(boolean isAttribute) {
		this.isAttribute = isAttribute;
	}
	public boolean getIsCategory() {
		return isCategory;
	}
	public void setIsCategory(boolean isCategory) {
		this.isCategory = isCategory;
	}
	public boolean getIsIncluded() {
		return isIncluded;
	}
	public void setIsIncluded(boolean included) {
		this.isIncluded = included;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
  public boolean getIsCategoryEnd() {
    return isCategoryEnd;
  }
  public void setIsCategoryEnd(boolean isCategoryEnd) {
    this.isCategoryEnd = isCategoryEnd;
  }
  public int getConditionType() {
     return conditionType;
  }
  public void setConditionType(int conditionType) {
     this.conditionType = conditionType;
  }
  public int getSelectionMode() {
    return selectionMode;
  }
  public void setSelectionMode(int selectionMode) {
    this.selectionMode = selectionMode;
  }
  public int getConditionSearchType() {
    return conditionSearchType;
  }
  public void setConditionSearchType(int conditionSearchType) {
    this.conditionSearchType = conditionSearchType;
  }
  public int getConditionSelectionType() {
    return conditionSelectionType;
  }
  public void setConditionSelectionType(int conditionSelectionType) {
    this.conditionSelectionType = conditionSelectionType;
  }
  public ArrayList getSelectionItems() {
     return selectionItems;
  }
  public void setSelectionItems(ArrayList selectionItems) {
     this.selectionItems = selectionItems;
  }
  public String getSearchString() {
     return searchString;
  }
  public void setSearchString(String searchString) {
     this.searchString = searchString;
  }
  public String getDatePattern() {
    return datePattern;
  }
  public void setDatePattern(String datePattern) {
    this.datePattern = datePattern;
  }
  public String getDateStringMax() {
    return dateStringMax;
  }
  public void setDateStringMax(String dateStringMax) {
    this.dateStringMax = dateStringMax;
  }
  public String getDateStringMin() {
    return dateStringMin;
  }
  public void setDateStringMin(String dateStringMin) {
    this.dateStringMin = dateStringMin;
  }
  public String getNumberValueMax() {
    return numberValueMax;
  }
  public void setNumberValueMax(String numberValueMax) {
    this.numberValueMax = numberValueMax;
  }
  public String getNumberValueMin() {
    return numberValueMin;
  }
  public void setNumberValueMin(String numberValueMin) {
    this.numberValueMin = numberValueMin;
  }
  public String getCalendarDatePattern() {
    return calendarDatePattern;
  }
  public void setCalendarDatePattern(String calendarDatePattern) {
    this.calendarDatePattern = calendarDatePattern;
  }
  public long getLocalDateMaxMillisec() {
    return localDateMaxMillisec;
  }
  public void setLocalDateMaxMillisec(long localDateMaxMillisec) {
    this.localDateMaxMillisec = localDateMaxMillisec;
  }
  public long getLocalDateMinMillisec() {
    return localDateMinMillisec;
  }
  public void setLocalDateMinMillisec(long localDateMinMillisec) {
    this.localDateMinMillisec = localDateMinMillisec;
  }
}
