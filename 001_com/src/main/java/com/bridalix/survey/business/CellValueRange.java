/*
 * Holds a value range together with a cell position: separate long and double bounds, a long
 * value, row, column and option indexes, and optional text. The long bounds start at
 * Long.MIN_VALUE and Long.MAX_VALUE, so any long fits until a setter narrows them, and row, column
 * and option stay -1 until they are given.
 */
package com.bridalix.survey.business;

public class CellValueRange implements Cloneable {
	private long longValue;
	private double minDouble;
	private double maxDouble;
	private long minLong;
	private long maxLong;
	private int row = -1;
	private int column = -1;
	private int option = -1;
	private String text;
	
	public CellValueRange() {
		minLong = Long.MIN_VALUE;
		maxLong = Long.MAX_VALUE;
		minDouble = Double.MIN_VALUE;
		maxDouble = Double.MAX_VALUE;
	}
	
	public CellValueRange(int row) {
		// Runs the no-argument constructor first, so the default bounds are in place before this
		// constructor sets its own fields.
		this();
		this.row = row;
		this.column = -1;
	}

	public CellValueRange(int row, int column) {
		this();
		this.row = row;
		this.column = column;
	}
	
	public CellValueRange(String text) {
		this();
		this.text = text;
	}
	
	/**
	 * Uses Object.clone, so each field is copied and the copy refers to the same text string.
	 */
	protected Object clone() throws CloneNotSupportedException  {
		return super.clone();
	}
	
	public void setLongValue(long value) {
		longValue = value;
	}
	
	public void setMinDouble(double value) {
		minDouble = value;
	}
	
	public void setMaxDouble(double value) {
		maxDouble = value;
	}
	
	public void setMinLong(long value) {
		minLong = value;
	}
	
	public void setMaxLong(long value) {
		maxLong = value;
	}
	
	public void setRow(int row) {
		this.row = row;
	}
	
	public void setColumn(int column) {
		this.column = column;
	}
	
	public void setOption(int option) {
		this.option = option;
	}
	
	public void setText(String text) {
		this.text = text;
	}
	
	public long getLongValue() {
		return longValue;
	}
	
	public double getMinDouble() {
		return minDouble;
	}
	
	public double getMaxDouble() {
		return maxDouble;
	}
	
	public long getMinLong() {
		return minLong;
	}
	
	public long getMaxLong() {
		return maxLong;
	}
	
	public int getRow() {
		return row;
	}
	
	public int getColumn() {
		return column;
	}
	
	public int getOption() {
		return option;
	}
	
	public String getText() {
		return text;
	}
}
