/*
 * Form bean holding a header or footer's numeric id, name, text and integer type, with a plain
 * getter and setter for each field.
 */
package com.bridalix.survey.view.admin.resource;

import com.bridalix.survey.view.admin.AdminActionForm;

public class HeaderFooterForm extends AdminActionForm {
  /**
   * Constants equal to the names of the name and text properties; protected, so subclasses and
   * classes in this package can refer to them.
   */
  protected static final String NAME = "name";
  protected static final String TEXT = "text";

  private long headerFooterId;
  private String name;
  private String text;
  private int type;

  public void setHeaderFooterId(long headerFooterId) {
    this.headerFooterId = headerFooterId;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setText(String text) {
    this.text = text;
  }

  public void setType(int type) {
    this.type = type;
  }

  public long getHeaderFooterId() {
    return this.headerFooterId;
  }

  public String getName() {
    return this.name;
  }

  public String getText() {
    return this.text;
  }

  public int getType() {
    return this.type;
  }
}
