package com.bridalix.survey.view.admin.survey;

/**
 * A label/value pair for a select list. enablesMultipleDelimiter marks options that go with a
 * multiple-value delimiter.
 */
public class PipingSelectBean {
  
  String label;
  String value;
  boolean enablesMultipleDelimiter;

  /**
   * Same as the three-argument constructor with enablesMultipleDelimiter set to false.
   */
  public PipingSelectBean(String label, String value) {
    this.label = label;
    this.value = value;
    this.enablesMultipleDelimiter = false;
  }

  public PipingSelectBean(String label, String value, boolean enablesMultipleDelimiter) {
    this.label = label;
    this.value = value;
    this.enablesMultipleDelimiter = enablesMultipleDelimiter;
  }

  /**
   * @return the enablesMultipleDelimiter
   */
  public boolean isEnablesMultipleDelimiter() {
    return enablesMultipleDelimiter;
  }

  /**
   * @param enablesMultipleDelimiter
   *          the enablesMultipleDelimiter to set
   */
  public void setEnablesMultipleDelimiter(boolean enablesMultipleDelimiter) {
    this.enablesMultipleDelimiter = enablesMultipleDelimiter;
  }

  /**
   * @return the label
   */
  public String getLabel() {
    return label;
  }

  /**
   * @param label
   *          the label to set
   */
  public void setLabel(String label) {
    this.label = label;
  }

  /**
   * @return the value
   */
  public String getValue() {
    return value;
  }

  /**
   * @param value
   *          the value to set
   */
  public void setValue(String value) {
    this.value = value;
  }
}
