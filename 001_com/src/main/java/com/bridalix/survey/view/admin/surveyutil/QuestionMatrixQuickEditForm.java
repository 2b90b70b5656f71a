package com.bridalix.survey.view.admin.surveyutil;

import com.bridalix.survey.view.admin.AdminActionForm;

import java.util.ArrayList;

/**
 * Form for the quick-edit page: the survey and question, the selected cell range, the dropdown
 * choices and the bean grid.
 */
public class QuestionMatrixQuickEditForm extends AdminActionForm {

    public static final String FIELD_NAME_NAME        = "name_";
    public static final String FIELD_NAME_TYPE        = "type_";
    public static final String FIELD_NAME_LABEL       = "label_";
    public static final String FIELD_NAME_IMAGE       = "image_";
    public static final String FIELD_NAME_DROPDOWN    = "dd_";

    private long surveyId;
    private int questionNo;

    // selection for multiple cells
    private int fromCol;
    private int fromRow;
    private int toCol;
    private int  toRow;

    // dropdown list
    private ArrayList dropdownList;

    /**
     * Holds a message when no dropdowns exist and an empty string otherwise.
     */
    private String dropdownListLabel;
    
    // cell items
    private QuestionMatrixQuickEditBean[][] cellRows;

    
    public int getQuestionNo() {
        return questionNo;
    }

    public long getSurveyId() {
        return surveyId;
    }

    public void setQuestionNo(int questionNo) {
        this.questionNo = questionNo;
    }

    public void setSurveyId(long surveyId) {
        this.surveyId = surveyId;
    }

    /**
     * @return the fromCol
     */
    public int getFromCol() {
        return fromCol;
    }

    /**
     * @return the fromRow
     */
    public int getFromRow() {
        return fromRow;
    }

    /**
     * @return the toCol
     */
    public int getToCol() {
        return toCol;
    }

    /**
     * @return the toRow
     */
    public int getToRow() {
        return toRow;
    }

    /**
     * @param fromCol the fromCol to set
     */
    public void setFromCol(int fromCol) {
        this.fromCol = fromCol;
    }

    /**
     * @param fromRow the fromRow to set
     */
    public void setFromRow(int fromRow) {
        this.fromRow = fromRow;
    }

    /**
     * @param toCol the toCol to set
     */
    public void setToCol(int toCol) {
        this.toCol = toCol;
    }

    /**
     * @param toRow the toRow to set
     */
    public void setToRow(int toRow) {
        this.toRow = toRow;
    }

    /**
     * @return the cellRows
     */
    public QuestionMatrixQuickEditBean[][] getCellRows() {
        return cellRows;
    }

    /**
     * @param cellRows the cellRows to set
     */
    public void setCellRows(QuestionMatrixQuickEditBean[][] cellRows) {
        this.cellRows = cellRows;
    }

    /**
     * @return the dropdownList
     */
    public ArrayList getDropdownList() {
        return dropdownList;
    }

    /**
     * @return the dropdownListLabel
     */
    public String getDropdownListLabel() {
        return dropdownListLabel;
    }

    /**
     * @param dropdownList the dropdownList to set
     */
    public void setDropdownList(ArrayList dropdownList) {
        this.dropdownList = dropdownList;
    }

    /**
     * @param dropdownListLabel the dropdownListLabel to set
     */
    public void setDropdownListLabel(String dropdownListLabel) {
        this.dropdownListLabel = dropdownListLabel;
    }
}
