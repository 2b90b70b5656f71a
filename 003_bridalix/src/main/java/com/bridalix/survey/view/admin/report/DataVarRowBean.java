/*
 * Holds one report row's data variable: its name, data variable string, type, start and end x/y
 * coordinates, cell row and column, and a cellTypes string. Every member is a plain accessor,
 * apart from the null handling in setDataVar.
 */
package com.bridalix.survey.view.admin.report;

public class DataVarRowBean {
	
	private String name;
	private String dataVar;
	/**
	 * The four coordinate ints default to 0, and nothing checks that a start value is less than or
	 * equal to its end value.
	 */
	private int startx;
	private int starty;
	private int endx;
	private int endy;
	private int cellRow;
	private int cellCol;
	private int type;
	private String cellTypes;
	
	public DataVarRowBean()
	{
		super();
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getDataVar() {
		return dataVar;
	}
	public void setDataVar(String dataVar) {
		// Stores "" for null, so after this call getDataVar never returns null; a field that was
		// never set is still null.
		if(dataVar == null){ this.dataVar = ""; } else { this.dataVar = dataVar; }
	}
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	public int getStartx() {
		return startx;
	}
	public void setStartx(int startx) {
		this.startx = startx;
	}
	public int getStarty() {
		return starty;
	}
	public void setStarty(int starty) {
		this.starty = starty;
	}
	public int getEndx() {
		return endx;
	}
	public void setEndx(int endx) {
		this.endx = endx;
	}
	public int getEndy() {
		return endy;
	}
	public void setEndy(int endy) {
		this.endy = endy;
	}
	public int getCellRow() {
		return cellRow;
	}
	public void setCellRow(int cellRow) {
		this.cellRow = cellRow;
	}
	public int getCellCol() {
		return cellCol;
	}
	public void setCellCol(int cellCol) {
		this.cellCol = cellCol;
	}
	public String getCellTypes() {
		return cellTypes;
	}
	public void setCellTypes(String cellTypes) {
		this.cellTypes = cellTypes;
	}

}
