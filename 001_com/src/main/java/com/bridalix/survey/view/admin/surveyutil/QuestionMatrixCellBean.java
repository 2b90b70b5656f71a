/*
 * Holds the display data for one matrix cell: its id, title, image source, background color,
 * column and row position, and whether it takes input. Values are only stored and returned, with
 * no checks, so callers fill it through the setters after construction.
 */
package com.bridalix.survey.view.admin.surveyutil;

import app.strings.StringTable;

public class QuestionMatrixCellBean {

    private long id;
    private String title;
    private String imageSrc;
    private String bgColor;
    private int colPos;
    private int rowPos;
    /**
     * Starts false and changes only through setIsInputCell.
     */
    private boolean inputCell;

    public boolean isInputCell() {
        return inputCell;
    }

    public void setIsInputCell(boolean value) {
        this.inputCell = value;
    }

    /**
     * The grid position is fixed here, and the background color starts from a string table entry
     * until setBgColor replaces it.
     */
    public QuestionMatrixCellBean(int colPos, int rowPos) {
        this.colPos = colPos;
        this.rowPos = rowPos;
        this.bgColor = StringTable.get(386673);
    }

    public String getBgColor() {
        return bgColor;
    }

    public void setBgColor(String value) {
        bgColor = value;
    }

    public long getId() {
        return id;
    }

    public String getImageSrc() {
        return imageSrc;
    }

    public String getTitle() {
        return title;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setImageSrc(String imageSrc) {
        this.imageSrc = imageSrc;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getColPos() {
        return colPos;
    }

    public int getRowPos() {
        return rowPos;
    }

    public void setColPos(int colPos) {
        this.colPos = colPos;
    }

    public void setRowPos(int rowPos) {
        this.rowPos = rowPos;
    }
}
