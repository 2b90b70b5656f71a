/*
 * Holds a question's row, column and length limits and six yes/no flags, set and read through
 * plain accessors with no cross-checks, so a minimum can exceed its maximum. The limits start at 0
 * and the flags at false. Each flag has two accessor pairs, isX/setX and isXSet/setXSet, that read
 * and write the same field, so a value written through one pair is read back through the other.
 */
package com.bridalix.survey.business;

public class QuestionRules
{
  /**
   * These int limits have no initial assignment, so they read 0 until a setter runs.
   */
  private int minRows;
  private int maxRows;
  private int minColumns;
  private int maxColumns;
  private int minLength;
  private int maxLength;
  
  private boolean required = false;
  private boolean unique = false;
  private boolean hidden = false;
  private boolean randomized = false;
  private boolean locked = false;
  private boolean visible = false;

  /**
   * True only when all six flags are set, so with the default values it returns false.
   */
  public boolean allFlagsSet() 
  {
    return required && unique && hidden && 
           randomized && locked && visible;
  }

  public int getMinRows()
  {
    return minRows;
  }

  public void setMinRows(int value)
  {
    minRows = value;
  }
  
  public int getMaxRows()
  {
    return maxRows;
  }

  public void setMaxRows(int value)
  {
    maxRows = value;
  }
  
  public int getMinColumns()
  {
    return minColumns;
  }

  public void setMinColumns(int value)
  {
    minColumns = value;
  }
  
  public int getMaxColumns()
  {
    return maxColumns;
  }

  public void setMaxColumns(int value)
  {
    maxColumns = value;
  }

  public int getMinLength()
  {
    return minLength;
  }

  public void setMinLength(int value)
  {
    minLength = value;
  }

  public int getMaxLength()
  {
    return maxLength;
  }

  public void setMaxLength(int value)
  {
    maxLength = value;
  }
  
  public boolean isRequired()
  {
    return required;
  }

  public void setRequired(boolean value)
  {
    required = value;
  }

  public boolean isUnique()
  {
    return unique;
  }

  public void setUnique(boolean value)
  {
    unique = value;
  }

  public boolean isHidden()
  {
    return hidden;
  }

  public void setHidden(boolean value)
  {
    hidden = value;
  }

  public boolean isRandomized()
  {
    return randomized;
  }

  public void setRandomized(boolean value)
  {
    randomized = value;
  }

  public boolean isLocked()
  {
    return locked;
  }

  public void setLocked(boolean value)
  {
    locked = value;
  }

  public boolean isVisible()
  {
    return visible;
  }

  public void setVisible(boolean value)
  {
    visible = value;
  }
  
  /**
   * Reads the same field as isRequired. Each ...Set accessor below is likewise a second name for
   * its flag's field and not a separate "was set" marker.
   */
  public boolean isRequiredSet() {
    return this.required;
  }

  public void setRequiredSet(boolean value)
  {
    this.required = value;
  }

  public boolean isUniqueSet()
  {
    return this.unique;
  }

  public void setUniqueSet(boolean value)
  {
    this.unique = value;
  }

  public boolean isHiddenSet()
  {
    return this.hidden;
  }

  public void setHiddenSet(boolean value)
  {
    this.hidden = value;
  }

  public boolean isRandomizedSet()
  {
    return this.randomized;
  }

  public void setRandomizedSet(boolean value)
  {
    this.randomized = value;
  }

  public boolean isLockedSet()
  {
    return this.locked;
  }

  public void setLockedSet(boolean value)
  {
    this.locked = value;
  }

  public boolean isVisibleSet()
  {
    return this.visible;
  }

  public void setVisibleSet(boolean value)
  {
    this.visible = value;
  }
}
