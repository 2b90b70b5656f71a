/*
 * Holds the editing state of one matrix cell for the quick-edit form: its absolute column and row,
 * its view type, its name, label and image in raw and HTML-encoded form, the chosen dropdown id,
 * the types it may take, and the request field names of its inputs. The action fills it either
 * from a stored cell or from the posted request. It then reads it back to validate and save that
 * cell.
 */
package com.bridalix.survey.view.admin.surveyutil;

import java.util.ArrayList;

public class QuestionMatrixQuickEditBean {

    private long    cellId;
    /**
     * Absolute column index in the matrix, not the offset within the form's cellRows; saveCells
     * uses it to find the stored cell.
     */
    private int     colPos;
    /**
     * Absolute row index, paired with colPos in the same way.
     */
    private int     rowPos;
    /**
     * One of the QuestionMatrixUtils TYPE_ codes; 0 is TYPE_EMPTY.
     */
    private int     type;
    private String  name;
    private String  label;
    /**
     * For image cells, this is the value saveCells stores as the cell's label.
     */
    private String  image;

    // html encoded fields
    private String  nameHTMLEncoded;
    private String  labelHTMLEncoded;
    private String  imageHTMLEncoded;

    // dropdown id stored for dropdown cell
    private long    dropdownId;
    
    /**
     * ListItem pairs of type code and localized name, built by the action from the group that
     * holds the cell.
     */
    private ArrayList allowedCellTypes;

    // fields names
    private String  fieldName_type;
    /**
     * Like fieldName_type, these are the request parameter names of this cell's inputs. Each ends
     * with the column and row, so the action reads each input back to the right cell and attaches
     * validation messages to it.
     */
    private String  fieldName_name;
    private String  fieldName_label;
    private String  fieldName_image;
    private String  fieldName_dropdown;
    
    /**
     * Only the position is required. The text fields start as empty strings rather than null,
     * although the setters accept any value, including the null that getParameter returns for a
     * missing field.
     */
    public QuestionMatrixQuickEditBean(int colPos, int rowPos) {
        this.colPos = colPos;
        this.rowPos = rowPos;
        
        this.name  = "";
        this.label = "";
        this.image = "";
        
        this.nameHTMLEncoded  = "";
        this.labelHTMLEncoded = "";
        this.imageHTMLEncoded = "";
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

    public void setRowPos(int rowPos) {
        this.rowPos = rowPos;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * @return the fieldName_dropdown
     */
    public String getFieldName_dropdown() {
        return fieldName_dropdown;
    }

    /**
     * @return the fieldName_image
     */
    public String getFieldName_image() {
        return fieldName_image;
    }

    /**
     * @return the fieldName_label
     */
    public String getFieldName_label() {
        return fieldName_label;
    }

    /**
     * @return the fieldName_name
     */
    public String getFieldName_name() {
        return fieldName_name;
    }

    /**
     * @return the fieldName_type
     */
    public String getFieldName_type() {
        return fieldName_type;
    }

    /**
     * @param fieldName_dropdown the fieldName_dropdown to set
     */
    public void setFieldName_dropdown(String fieldName_dropdown) {
        this.fieldName_dropdown = fieldName_dropdown;
    }

    /**
     * @param fieldName_image the fieldName_image to set
     */
    public void setFieldName_image(String fieldName_image) {
        this.fieldName_image = fieldName_image;
    }

    /**
     * @param fieldName_label the fieldName_label to set
     */
    public void setFieldName_label(String fieldName_label) {
        this.fieldName_label = fieldName_label;
    }

    /**
     * @param fieldName_name the fieldName_name to set
     */
    public void setFieldName_name(String fieldName_name) {
        this.fieldName_name = fieldName_name;
    }

    /**
     * @param fieldName_type the fieldName_type to set
     */
    public void setFieldName_type(String fieldName_type) {
        this.fieldName_type = fieldName_type;
    }

    /**
     * @return the dropdownId
     */
    public long getDropdownId() {
        return dropdownId;
    }

    /**
     * @param dropdownId the dropdownId to set
     */
    public void setDropdownId(long dropdownId) {
        this.dropdownId = dropdownId;
    }

    /**
     * @return the imageHTMLEncoded
     */
    public String getImageHTMLEncoded() {
        return imageHTMLEncoded;
    }

    /**
     * @return the labelHTMLEncoded
     */
    public String getLabelHTMLEncoded() {
        return labelHTMLEncoded;
    }

    /**
     * @return the nameHTMLEncoded
     */
    public String getNameHTMLEncoded() {
        return nameHTMLEncoded;
    }

    /**
     * @param imageHTMLEncoded the imageHTMLEncoded to set
     */
    public void setImageHTMLEncoded(String imageHTMLEncoded) {
        this.imageHTMLEncoded = imageHTMLEncoded;
    }

    /**
     * @param labelHTMLEncoded the labelHTMLEncoded to set
     */
    public void setLabelHTMLEncoded(String labelHTMLEncoded) {
        this.labelHTMLEncoded = labelHTMLEncoded;
    }

    /**
     * @param nameHTMLEncoded the nameHTMLEncoded to set
     */
    public void setNameHTMLEncoded(String nameHTMLEncoded) {
        this.nameHTMLEncoded = nameHTMLEncoded;
    }
}
