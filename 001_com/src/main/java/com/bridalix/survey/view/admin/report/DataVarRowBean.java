/*
 * One named row of the data-variables page: a tag field, choice option, dropdown item, matrix
 * group or ungrouped matrix cell, together with its data-variable string. Coordinates are filled
 * only for matrix rows: start and end bounds for groups, cell row and column for ungrouped cells.
 * Otherwise they stay 0.
 */
package com.bridalix.survey.view.admin.report;

public class DataVarRowBean {

    private String name;
    private String dataVar;
    /**
     * startx through endy copy a matrix group's bounds, with x indexing columns and y indexing
     * rows of the grid, both inclusive.
     */
    private int startx;
    private int starty;
    private int endx;
    private int endy;
    /**
     * cellRow takes the second index and cellCol the first index of the grid array, which is
     * indexed by column and then row.
     */
    private int cellRow;
    private int cellCol;
    /**
     * The matrix group type; left 0 for every row that is not a group.
     */
    private int type;
    private String cellTypes;

    public String getName() {
        return name;
    }

    public void setName(String arg) {
        name = arg;
    }

    public String getDataVar() {
        return dataVar;
    }

    /**
     * Null becomes the empty string.
     */
    public void setDataVar(String arg) {
        if (arg == null) {
            dataVar = "";
        } else {
            dataVar = arg;
        }
    }

    public int getType() {
        return type;
    }

    public void setType(int arg) {
        type = arg;
    }

    public int getStartx() {
        return startx;
    }

    public void setStartx(int arg) {
        startx = arg;
    }

    public int getStarty() {
        return starty;
    }

    public void setStarty(int arg) {
        starty = arg;
    }

    public int getEndx() {
        return endx;
    }

    public void setEndx(int arg) {
        endx = arg;
    }

    public int getEndy() {
        return endy;
    }

    public void setEndy(int arg) {
        endy = arg;
    }

    public int getCellRow() {
        return cellRow;
    }

    public void setCellRow(int arg) {
        cellRow = arg;
    }

    public int getCellCol() {
        return cellCol;
    }

    public void setCellCol(int arg) {
        cellCol = arg;
    }

    public String getCellTypes() {
        return cellTypes;
    }

    public void setCellTypes(String arg) {
        cellTypes = arg;
    }
}
