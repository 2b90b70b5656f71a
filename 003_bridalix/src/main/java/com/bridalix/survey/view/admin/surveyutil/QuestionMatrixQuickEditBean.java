/*
 * Holds one matrix cell as shown on and submitted from the quick edit screen: its absolute column
 * and row, the numeric cell type code, the editable values as text, HTML-encoded copies for
 * display, the chosen dropdown id, the types the cell may take and the request parameter names of
 * its inputs. The action fills it either from a stored cell or from request parameters, then reads
 * it back to validate and save.
 */
package com.bridalix.survey.view.admin.surveyutil;

import java.util.ArrayList;

public class QuestionMatrixQuickEditBean {

  private long cellId;
  /**
   * An absolute matrix column, not an offset into the edited range; saving indexes the matrix by
   * it.
   */
  private int colPos;
  private int rowPos;
  /**
   * Cell type code as the action uses it: 0 means no cell, 1 label, 2 dropdown, 3 checkbox, 4
   * radio, 5 text, 6 and 7 numeric, 8 image.
   */
  private int type;
  private String name;
  private String label;
  private String image;
  /**
   * Kept as text so that invalid input can be validated and redisplayed; it is parsed only when
   * saving.
   */
  private String size;
  private String bgColor;
  private String helpText;

  /**
   * HTML-encoded copies of the name, label, image and help text, filled alongside the raw values
   * for display.
   */
  private String nameHTMLEncoded;
  private String labelHTMLEncoded;
  private String imageHTMLEncoded;
  private String helpTextHTMLEncoded;

  /**
   * 0 means no dropdown was chosen, which validation rejects for type 2.
   */
  private long dropdownId;
  /**
   * ListItems for the type codes this cell may take.
   */
  private ArrayList allowedCellTypes;

  /**
   * Request parameter names of this cell's inputs, each a prefix plus col_row.
   */
  private String fieldNameType;
  private String fieldNameName;
  private String fieldNameLabel;
  private String fieldNameImage;
  private String fieldNameDropdown;
  private String fieldNameSize;
  private String fieldNameBgColor;
  private String fieldNameHelpText;



  /**
   * Strings start empty so that a bean for a missing cell displays blanks; type and dropdownId
   * stay 0.
   */
  public QuestionMatrixQuickEditBean(int colPos, int rowPos) {
    this.colPos = colPos;
    this.rowPos = rowPos;
    name = "";
    label = "";
    image = "";
    size = "";
    bgColor = "";
    helpText = "";
    nameHTMLEncoded = "";
    labelHTMLEncoded = "";
    imageHTMLEncoded = "";
    helpTextHTMLEncoded = "";
  }



  public ArrayList getAllowedCellTypes() {
    return allowedCellTypes;
  }



  public long getCellId() {
    return cellId;
  }



  public int getColPos() {
    return colPos;
  }



  public String getImage() {
    return image;
  }



  public String getLabel() {
    return label;
  }



  public String getName() {
    return name;
  }



  public String getHelpText() {
    return helpText;
  }



  public int getRowPos() {
    return rowPos;
  }



  public int getType() {
    return type;
  }



  public void setAllowedCellTypes(ArrayList allowedCellTypes) {
    this.allowedCellTypes = allowedCellTypes;
  }



  public void setCellId(long cellId) {
    this.cellId = cellId;
  }



  public void setColPos(int colPos) {
    this.colPos = colPos;
  }



  public void setImage(String image) {
    this.image = image;
  }



  public void setLabel(String label) {
    this.label = label;
  }



  public void setName(String name) {
    this.name = name;
  }



  public void setHelpText(String helpText) {
    this.helpText = helpText;
  }



  public void setRowPos(int rowPos) {
    this.rowPos = rowPos;
  }



  public void setType(int type) {
    this.type = type;
  }



  public String getFieldName_dropdown() {
    return fieldNameDropdown;
  }



  public String getFieldName_image() {
    return fieldNameImage;
  }



  public String getFieldName_label() {
    return fieldNameLabel;
  }



  public String getFieldName_name() {
    return fieldNameName;
  }



  public String getFieldName_type() {
    return fieldNameType;
  }



  public void setFieldName_dropdown(String fieldNameDropdown) {
    this.fieldNameDropdown = fieldNameDropdown;
  }



  public void setFieldName_image(String fieldNameImage) {
    this.fieldNameImage = fieldNameImage;
  }



  public void setFieldName_label(String fieldNameLabel) {
    this.fieldNameLabel = fieldNameLabel;
  }



  public String getFieldName_size() {
    return fieldNameSize;
  }



  public String getFieldName_bgColor() {
    return fieldNameBgColor;
  }



  public String getFieldName_helpText() {
    return fieldNameHelpText;
  }



  public void setFieldName_helpText(String fieldNameHelpText) {
    this.fieldNameHelpText = fieldNameHelpText;
  }



  public void setFieldName_name(String fieldNameName) {
    this.fieldNameName = fieldNameName;
  }



  public void setFieldName_type(String string) {
    this.fieldNameType = string;
  }



  public void setFieldName_size(String fieldNameSize) {
    this.fieldNameSize = fieldNameSize;
  }



  public void setFieldName_bgColor(String fieldNameBgColor) {
    this.fieldNameBgColor = fieldNameBgColor;
  }



  public long getDropdownId() {
    return dropdownId;
  }



  public void setDropdownId(long dropdownId) {
    this.dropdownId = dropdownId;
  }



  public String getImageHTMLEncoded() {
    return imageHTMLEncoded;
  }



  public String getLabelHTMLEncoded() {
    return labelHTMLEncoded;
  }



  public String getNameHTMLEncoded() {
    return nameHTMLEncoded;
  }



  public void setImageHTMLEncoded(String imageHTMLEncoded) {
    this.imageHTMLEncoded = imageHTMLEncoded;
  }



  public void setLabelHTMLEncoded(String labelHTMLEncoded) {
    this.labelHTMLEncoded = labelHTMLEncoded;
  }



  public void setNameHTMLEncoded(String nameHTMLEncoded) {
    this.nameHTMLEncoded = nameHTMLEncoded;
  }



  public String getHelpTextHTMLEncoded() {
    return helpTextHTMLEncoded;
  }



  public void setHelpTextHTMLEncoded(String helpTextHTMLEncoded) {
    this.helpTextHTMLEncoded = helpTextHTMLEncoded;
  }



  public String getSize() {
    return size;
  }



  public void setSize(String size) {
    this.size = size;
  }



  public String getBgColor() {
    return bgColor;
  }



  public void setBgColor(String bgColor) {
    this.bgColor = bgColor;
  }

}
