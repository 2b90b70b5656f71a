/*
 * Holds the display values for one matrix cell position: id, title, image source, background
 * colour, help text, formula and whether the cell takes input. The position comes from the
 * constructor and can be changed later through setters. The background colour starts as "inherit"
 * until it is set.
 */
package com.bridalix.survey.view.admin.surveyutil;

public class QuestionMatrixCellBean {
    private long id;
    private String title;
    private String imageSrc;
    private String bgColor;
    private int colPos;
    private int rowPos;
    /**
     * Read through isInputCell and written through setIsInputCell.
     */
    private boolean inputCell;
    private String helpText;
    private String formula;
     
    /**
     * The background is set to "inherit" here, so a bean whose colour is never set does not return
     * null from getBgColor.
     */
    public QuestionMatrixCellBean(int colPos, int rowPos) {
        this.colPos = colPos;
        this.rowPos = rowPos;
        this.bgColor = "inherit";
    }

    public String getBgColor() {
        return bgColor;
    }
    
    public void setBgColor(String bgColor) {
        this.bgColor = bgColor;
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
    
    public String getHelpText() {
        return helpText;
    }
    
    public void setHelpText(String helpText) {
        this.helpText = helpText;
    }
    
    public void setIsInputCell(boolean inputCell) {
        this.inputCell = inputCell;
    }
    
    public boolean isInputCell() {
        return inputCell;
    }
    
    public String getFormula() {
        return formula;
    }
    
    public void setFormula(String formula) {
        this.formula = formula;
    }
}
